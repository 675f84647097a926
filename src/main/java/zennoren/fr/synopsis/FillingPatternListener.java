/*
 * Receives each new set of filling pattern values with its info strings.
 */
package zennoren.fr.synopsis;

public interface FillingPatternListener {

    void dataChanged(final float[] data, final String[] info);

}
