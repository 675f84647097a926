/*
 * Lists the possible outcomes of an update: one success value, ALL_OK, and eight failure cases
 * covering the network, the info file and its extracted copy.
 */
package zennoren.fr.synopsis;

public enum UpdateProblemID {
     /**
      * Declared first, so ALL_OK has ordinal 0; reordering the constants changes every ordinal.
      */
     ALL_OK,
     NO_ACTIVE_NETWORK,
     NETWORK_NOT_CONNECTED,
     INFO_FILE_NOT_FOUND,
     INFO_FILE_OUTDATED,
     INFO_FILE_PARSING_ERROR,
     IO_EXCEPTION_GETTING_INFO_FILE,
     EXTRACTED_INFO_FILE_NOT_FOUND,
     EXTRACTED_IO_EXCEPTION_READING_INFO_FILE,
}
