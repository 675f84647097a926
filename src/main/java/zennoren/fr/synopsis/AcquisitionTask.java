package zennoren.fr.synopsis;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * This repeatedly downloads a zipped info file, parses it into an AppDataContainer, and posts a
 * copy to the UI thread. It runs until stop_thread is called.
 */
public class AcquisitionTask {

    private AppDataContainer localAppDataContainer = null;
    /**
     * The flag is set from the calling thread and read by the worker thread.
     */
    private final AtomicBoolean isCancelled = new AtomicBoolean(false);
    private ExecutorService executor = null;

    private final Object dataLockUI; // The lock protecting manipulation of the UI.
    private final MainActivity mainActivity; // The main activity calling this task.
    private final Handler mainThreadHandler;
    protected final Object internalLock; // Protect from concurrent access to local variables (localAppDataContainer)
    private final FillingPatternModel fillPattModel;

    /**
     * @param mainActivity The main activity calling this task.
     * @param dataLockUI The lock protecting manipulation of the UI.
     * @param mainThreadHandler The handler calling the mainactivity.
     * @param fillPattModel Data for the filling pattern view.
     */
    public AcquisitionTask(MainActivity mainActivity, Object dataLockUI, Handler mainThreadHandler, FillingPatternModel
        fillPattModel) {
        this.dataLockUI = dataLockUI;
        this.mainActivity = mainActivity; // Backlink to the main activity.
        this.mainThreadHandler = mainThreadHandler;
        this.internalLock = new Object();
        this.fillPattModel = fillPattModel;
    }

    public void stop_thread(){
        isCancelled.set(true);
    }

    /**
     * Starts running doInBackground() on a new single thread executor.
     *
     * @param url The URL of the zip file, passed to doInBackground().
     */
    public void execute(final String url){
        // Each call creates a new single-thread executor and starts its own polling loop. The
        // shutdown lets that loop run to its end, then the executor's thread ends.
        executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                AcquisitionTask.this.doInBackground(url);
            }
        });
        executor.shutdown();
    }

    /**
     * This is where the code ! Downloads, parse, etc...
     * @param url The URL of the zipFile to download.
     */
    protected void doInBackground(String url) {
        // One pass does the fetch and parse, posts the result, then pauses.
        while(true) {
            boolean isNetworkAvailable;

            NetworkInfo activeNetworkInfo;
            ConnectivityManager connectivityManager = (ConnectivityManager) mainActivity.getBaseContext().getSystemService
                (Context.CONNECTIVITY_SERVICE);

            /* Download and parse info.txt from the remote machine. */
            activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            // The lock is held for the whole download and parse, so the UI-thread copy at the post
            // below waits for a pass in progress instead of reading a half-filled container.
            synchronized (internalLock) {
                // A new container each pass means no field carries over from the previous file.
                // Fields this file lacks stay at the container's initial values.
                localAppDataContainer = new AppDataContainer();
                if (activeNetworkInfo != null) {
                    isNetworkAvailable = activeNetworkInfo.isConnected();
                    if (isNetworkAvailable) {
                        /* Download remote info.txt in a zip file and parse its content. */
                        localAppDataContainer.dataUpdated = getAndParseInformation(url);

                        if (localAppDataContainer.dataUpdated) {
                            /* The parsing went right, inform UI part. */
                            localAppDataContainer.updateProblemId = UpdateProblemID.ALL_OK;
                            localAppDataContainer.dataUnavailableDiagnostic = mainActivity.getBaseContext().getString(R.string.update_fine);

                        /* Last update is the local date time, without the GMT timezone indicator. */
                            String lastUpdate = new Date().toString();
                            // Date.toString has the form "EEE MMM dd HH:mm:ss zzz yyyy". Cutting
                            // at "GMT" drops the zone and the year. A zone name without "GMT"
                            // leaves the string whole.
                            int gmtPos = lastUpdate.indexOf("GMT");
                            if (gmtPos != -1) {
                                lastUpdate = lastUpdate.substring(0, gmtPos);
                            }
                            localAppDataContainer.lastUpdate = lastUpdate;
                        } else {
                            Log.d("VDR", "The data container h'asnt been updated.");
                            // A failed step keeps its own diagnostic; only a file that set none
                            // (no TimeSinceEpoch line) gets this one.
                            if (localAppDataContainer.updateProblemId == UpdateProblemID.ALL_OK) {
                                localAppDataContainer.dataUnavailableDiagnostic = mainActivity.getString(R.string.file_outdated);
                            }
                        }
                    } else {
                        localAppDataContainer.dataUpdated = false;
                        localAppDataContainer.updateProblemId = UpdateProblemID.NETWORK_NOT_CONNECTED;
                        localAppDataContainer.dataUnavailableDiagnostic = mainActivity.getBaseContext().getString(R.string.active_network_not_connected);
                    }
                } else {
                    localAppDataContainer.dataUpdated = false;
                    localAppDataContainer.updateProblemId = UpdateProblemID.NO_ACTIVE_NETWORK;
                    localAppDataContainer.dataUnavailableDiagnostic = mainActivity.getBaseContext().getString(R.string.active_network_info_unav);
                }
            }

            // Run on the UI thread.
            if (mainThreadHandler != null) {
                mainThreadHandler.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                AppDataContainer t;

                                // The UI gets a snapshot copy taken under internalLock. The worker
                                // can then start the next pass without touching what the UI holds.
                                // A runnable that runs late finds the newest pass already posted by
                                // an earlier one, and the field cleared under the same lock.
                                synchronized (internalLock) {
                                    if (localAppDataContainer == null) {
                                        return;
                                    }
                                    t = new AppDataContainer(localAppDataContainer);
                                    localAppDataContainer = null;
                                }
                                synchronized (dataLockUI) {
                                    mainActivity.postMachineData(t);
                                }
                                mainActivity.updateFields(false);
                            }
                        }
                );
            }

            /* Pause: check every 100 milliseconds if the task has been cancelled by the calling activity.
             * An interruption ends the pause early. */
            for (int i = 0; i < 100; i++) {
                try {
                    if (isCancelled.get()) {
                        return;
                    }
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // An interrupt ends the pause early. Unless the task is cancelled, the next
                    // pass then starts at once.
                    break;
                }
            }
            if(isCancelled.get()){
                return;
            }
        }
    }

    /**
     * Downloads the zip file from the given uri, unzip it and parse its content. Update data is stored
     * in class member localAppDataContainer.
     * @param uri The URI of the zip file we want to download and parse.
     * @return true on success.
     */
    private boolean getAndParseInformation(String uri)  {
        Log.d("VDR","Downloading "+uri);
        if (!getZipFile(uri)) {
            Log.d("VDR","Zip download has failed.");
            return false;
        }

        ArrayList<String> plainText = new ArrayList<String>();
        if (!extractZip(plainText)) {
            Log.d("VDR","Zip extraction has failed.");
            return false;
        }
        // The result is the dataUpdated flag of the container, as set by the parse.
        return parseMachineData(plainText, localAppDataContainer);
    }

    /**
     * Parse the machine's infofile, fill up the machine's data model prior to updating the UI.
     * Supposes localAppDataContainer has been allocated with new AppDataContainer().
     *
     * @param rawData The plain text synopsis to parse.
     * @return true if update went right, false either.
     */
    private boolean parseMachineData(ArrayList<String> rawData, AppDataContainer localAppDataContainer)  {
        int panelIndex = 0;
        String line;
        FillingPatternData fpData = new FillingPatternData();

        for(Iterator<String> iter = rawData.iterator(); iter.hasNext();) {
            line = iter.next();
            switch (panelIndex) {
                case 0:  /* Left panel. */
                    if(parseMainPanel(line, localAppDataContainer)) {
                        panelIndex++;
                    }
                    break;
                case 1:  /* Right panel. */
                    if(parseRightPanelLine(line, localAppDataContainer)){
                        panelIndex++;
                    }
                    break;
                case 2: /* Extra panel. */
                    if(parseExtraPanelData(line, localAppDataContainer, fpData)) {
                        panelIndex++;
                        // The left panel has already been parsed when the extra panel ends, so
                        // current and sbCurrent hold this file's values here.
                        fpData.info[0] = localAppDataContainer.current;
                        fpData.info[1] = "SB:"+localAppDataContainer.sbCurrent; // Any computation on SB current ?
                        // fpData is handed to the UI thread as is. This call writes nothing more
                        // to it after this point, because panelIndex has moved past 2.
                        mainThreadHandler.post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    fillPattModel.setData(fpData);
                                }
                            });
                    }
                    break;
            }
        }
        return localAppDataContainer.dataUpdated;
    }

    /**
     * Parse the remote info file for any feature other than the main panel data.
     *
     * @param line The string to parse.
     * @param localAppDataContainer Reference to object that stores the synthetized data.
     * @param fpData Filling pattern data filled at parsing.
     * @return true once the TimeSinceEpoch line has been parsed, false else.
     */
    private boolean parseExtraPanelData(String line, AppDataContainer localAppDataContainer, FillingPatternData
            fpData) {
        /* Identifying forecoming identifier.
         * => If identifier is identified, attempts to detect forecoming value and other
         * control characters. If these semantics are not as expected, the parsing giveup.
         */
        Token t1, t2;
        System.out.println("parseExtraPanelData()....");

        line = line.trim();

        if (line.startsWith("AAV=")) {
            // 4 is the length of "AAV=". The prefixes below are cut the same way: 7 for "SigmaI=",
            // 8 for "IDPower=", 15 for "TimeSinceEpoch=".
            line = line.substring(4);
            // The version must match exactly. Any other value, including an empty one, flags an
            // available update.
            if(!line.equals("v2.5.0")) {
                localAppDataContainer.appUpdateAvailable = true;
            }
            return false; // Not interested in updating fields.
        } else if (line.startsWith("FillingPattern[992]=")) {
            // 20 is the length of "FillingPattern[992]=". The loop expects 991 values each
            // followed by a comma, then one last value without a comma: 992 values in all.
            // currents needs at least 993 slots, because index 992 holds the marker.
            line = line.substring(20);

            float ui, sum = 0;
            t2 = new Token(TokenType.not_the_expected, "",0);
            for (int i = 0; i < FillingPatternView.BUCKETS_NBR - 1; i++) {
                t1 = Parser.getFloatingPoint(line, t2.nextIndex);
                if (t1.type == TokenType.floatingpoint) {
                    ui = Float.parseFloat(t1.source);
                    fpData.currents[i] = ui;
                    sum += ui;
                } else {
                    System.err.println("Unable to read float !");
                }
                t2 = Parser.getSpecificCharacter(line, t1.nextIndex, ',');
                if (t2.type == TokenType.not_the_expected) {
                    System.err.println("Missing ',' after float !");
                }
            }
            t1 = Parser.getFloatingPoint(line, t2.nextIndex);
            if (t1.type == TokenType.floatingpoint) {
                ui = Float.parseFloat(t1.source);
                fpData.currents[FillingPatternView.BUCKETS_NBR - 1] = ui;
                sum += ui;
            } else {
                System.err.println("Unable to read float !");
            }
            // A sum below 0.05 is treated as "no data": all 992 values become 0 and the marker in
            // slot 992 is -1. Otherwise the marker is 1.
            if (sum < 0.05) { // fpData.currents is all zeros (set field length but no data).
                for (int i = 0; i < FillingPatternView.BUCKETS_NBR; i++) {
                    fpData.currents[i] = 0.0f;
                }
                fpData.currents[FillingPatternView.BUCKETS_NBR] = -1.0f; // Indicates dummy values.
            } else {
                fpData.currents[FillingPatternView.BUCKETS_NBR] = 1.0f;
            }
            return false; // Not interested in updating fields.
        } else if (line.startsWith("SigmaI=")) {
            t1 = Parser.getFloatingPoint(line.substring(7), 0);
            if (t1.type == TokenType.floatingpoint) {
                // This fills the third field of the filling pattern data, e.g. "σ:1.2mA".
                fpData.info[2] = "\u03C3:"+t1.source+"mA"; // Replace placeholder in model
            }
            return false;
        } else if (line.startsWith("IDPower=")) {
            t1 = Parser.getFloatingPoint(line.substring(8), 0);
            if (t1.type == TokenType.floatingpoint) {
                localAppDataContainer.idPower = "IDpow:"+t1.source+"kW";
            }
            return false;
        } else if (line.startsWith("TimeSinceEpoch=")) {
            t1 = Parser.getUInt(line.substring(15), 0);
            if (t1.type == TokenType.uint) {
                long tse;
                try {
                    // Integer.parseInt throws for values above 2147483647, and that path ends up
                    // in the catch.
                    tse = Integer.parseInt(t1.source);
                }
                catch(NumberFormatException e) {
                    tse = 0;
                    localAppDataContainer.dataUpdated = false;
                    localAppDataContainer.updateProblemId = UpdateProblemID.INFO_FILE_PARSING_ERROR;
                    localAppDataContainer.dataUnavailableDiagnostic = mainActivity.getBaseContext().getString(R.string.file_parsing_error);
                }
                // When the number did not parse, tse is 0, so the delta exceeds 120 seconds and
                // the outdated status below replaces the parsing error just set.
                long delta = Instant.now().getEpochSecond() - tse;
                Log.d("VDR","Delta time now - tse = "+delta);
                // Data older than 120 seconds counts as outdated. For example, now = 1000 and tse
                // = 850 gives delta 150, which is outdated. A timestamp ahead of the clock gives a
                // negative delta and is accepted.
                if (delta > MainActivity.OUTDATED_FILE_DELAY_SEC) {
                    localAppDataContainer.dataUpdated = false;
                    localAppDataContainer.updateProblemId = UpdateProblemID.INFO_FILE_OUTDATED;
                    localAppDataContainer.dataUnavailableDiagnostic = mainActivity.getBaseContext().getString(R.string.file_outdated);
                } else {
                    localAppDataContainer.dataUpdated = true;
                    localAppDataContainer.updateProblemId = UpdateProblemID.ALL_OK;
                    localAppDataContainer.dataUnavailableDiagnostic = mainActivity.getBaseContext().getString(R.string.update_fine);
                }
            } else {
                localAppDataContainer.dataUpdated = false;
                localAppDataContainer.updateProblemId = UpdateProblemID.INFO_FILE_PARSING_ERROR;
                localAppDataContainer.dataUnavailableDiagnostic = mainActivity.getBaseContext().getString(R.string.file_parsing_error);
            }
            // This returns true whatever the outcome, so the extra panel, and all further parsing
            // of the file, ends at the TimeSinceEpoch line.
            return true;
        }
        return false;
    }

    /**
     * We start by parsing the left panel, this method fills the model material for this part
     * of the userInterface.
     * @param line The line of the info file to parse.
     * @param localAppDataContainer The data model that hold information suitable to updades the view.
     * @return true once the "panel1" line or a line without identifier is reached, false else.
     */
    private boolean parseMainPanel(String line, AppDataContainer localAppDataContainer) {
        Token t0;

        if (line == null) {
            return false;
        }

        line = line.trim();
        t0 = Parser.getIdentifier(line, 0);

        if (t0.type == TokenType.identifier) {
            switch (t0.source) {
                case "panel1": // Line read, update left panel.
                    return true;
                case "ESRF_SYNOPSIS":
                    // This skips the 13-character identifier plus one separator character, and
                    // drops the last two characters. A line must be at least 16 characters long.
                    // For example, a 30-character line yields characters 14 to 27.
                    localAppDataContainer.infoDate = line.substring(14, line.length()-2);
                    break;
                case "fillmode":
                    localAppDataContainer.fillingMode = extractValueBetweenDoubleQuotes(line);
                    break;
                case "lifetime":
                    localAppDataContainer.lifetime = "\u03C4:" + extractValueBetweenDoubleQuotes(line);
                    break;
                case "sb_lifetime":
                    localAppDataContainer.sbLifetime = "\u03C4:" + extractValueBetweenDoubleQuotes(line);
                    break;
                case "current":
                    localAppDataContainer.current = "SR:" + extractValueBetweenDoubleQuotes(line);
                    break;
                case "sb_current":
                    localAppDataContainer.sbCurrent = extractValueBetweenDoubleQuotes(line);
                    break;
                case "hqpspower":
                    localAppDataContainer.hqpsPower = "HQPS:" + extractValueBetweenDoubleQuotes(line);
                    break;
                case "avpress":
                    localAppDataContainer.averagePressure = extractValueBetweenDoubleQuotes(line);
                    break;
                case "bm":
                    // All 32 entries start grey, so entries the parse does not reach stay grey.
                    localAppDataContainer.feBMStatesColor = new int[32];
                    for (int i = 0; i < 32; i++) {
                        localAppDataContainer.feBMStatesColor[i] = 0xff9b9b9b;
                    }
                    // substring(3) drops the two-letter identifier and one separator. The
                    // "history" case below drops 7 + 1 = 8 characters.
                    parseIDBMStates(line.trim().substring(3), localAppDataContainer.feBMStatesColor);
                    break;
                case "id":
                    localAppDataContainer.feIDStatesColor = new int[32];
                    for (int i = 0; i < 32; i++) {
                        localAppDataContainer.feIDStatesColor[i] = 0xff9b9b9b;
                    }
                    parseIDBMStates(line.trim().substring(3), localAppDataContainer.feIDStatesColor);
                    break;
                case "history":
                    parseCurrentHistory(line.trim().substring(8));
                    break;
                case "emith":
                    localAppDataContainer.emitX1 = extractValueBetweenDoubleQuotes(line);
                    break;
                case "emitv":
                    localAppDataContainer.emitZ1 = extractValueBetweenDoubleQuotes(line);
                    break;
                case "tuneh":
                    localAppDataContainer.qH = extractValueBetweenDoubleQuotes(line);
                    break;
                case "tunev":
                    localAppDataContainer.qV = extractValueBetweenDoubleQuotes(line);
                    break;
                case "tl2dose":
                    localAppDataContainer.tl2IntegralCharge = extractValueBetweenDoubleQuotes(line);
                    // The last two characters are removed and "μC" is appended, so the value must
                    // be at least two characters long. For example, "12.5xx" becomes 12.5f and
                    // "12.5μC". A non-numeric value leaves the numeric field at 0.
                    localAppDataContainer.tl2IntegralCharge = localAppDataContainer.tl2IntegralCharge.substring(0,localAppDataContainer.tl2IntegralCharge.length()-2);
                    try {
                        localAppDataContainer.tl2ChargeValueMicroCoulomb = Float.parseFloat(localAppDataContainer.tl2IntegralCharge);
                    } catch(Exception e) {
                        localAppDataContainer.tl2ChargeValueMicroCoulomb = 0;
                    }
                    localAppDataContainer.tl2IntegralCharge = localAppDataContainer.tl2IntegralCharge.concat("\u03BCC");
                    break;
                case "tl2dose4h":
                    localAppDataContainer.tl2DoseFourHours = extractValueBetweenDoubleQuotes(line);
                    // The last four characters are removed and replaced with "μC/h". The value
                    // needs at least four characters.
                    localAppDataContainer.tl2DoseFourHours = localAppDataContainer.tl2DoseFourHours.substring(0,localAppDataContainer.tl2DoseFourHours.length()-4);
                    localAppDataContainer.tl2DoseFourHours = localAppDataContainer.tl2DoseFourHours.concat("\u03BCC/h");
                    break;
                case "orbitrmsh":
                    localAppDataContainer.orbitRMSh = extractValueBetweenDoubleQuotes(line);
                    localAppDataContainer.orbitRMSh = localAppDataContainer.orbitRMSh.substring(0,localAppDataContainer.orbitRMSh.length()-2);
                    localAppDataContainer.orbitRMSh = localAppDataContainer.orbitRMSh.concat("\u03BCm");
                    break;
                case "orbitrmsv":
                    localAppDataContainer.orbitRMSv = extractValueBetweenDoubleQuotes(line);
                    localAppDataContainer.orbitRMSv = localAppDataContainer.orbitRMSv.substring(0,localAppDataContainer.orbitRMSv.length()-2);
                    localAppDataContainer.orbitRMSv = localAppDataContainer.orbitRMSv.concat("\u03BCm");
                    break;
                case "orbitpeakh":
                    localAppDataContainer.orbitPeakH = extractValueBetweenDoubleQuotes(line);
                    localAppDataContainer.orbitPeakH = localAppDataContainer.orbitPeakH.substring(0,localAppDataContainer.orbitPeakH.length()-2);
                    localAppDataContainer.orbitPeakH = localAppDataContainer.orbitPeakH.concat("\u03BCm");
                    break;
                case "orbitpeakv":
                    localAppDataContainer.orbitPeakV = extractValueBetweenDoubleQuotes(line);
                    localAppDataContainer.orbitPeakV = localAppDataContainer.orbitPeakV.substring(0,localAppDataContainer.orbitPeakV.length()-2);
                    localAppDataContainer.orbitPeakV = localAppDataContainer.orbitPeakV.concat("\u03BCm");
                    break;
                case "opmesg":
                    localAppDataContainer.operatorMsg = extractValueBetweenDoubleQuotes(line);
                    break;
                case "mode":
                    localAppDataContainer.mode = extractValueBetweenDoubleQuotes(line) + " : ";
                    break;
            }
        } else {
            System.err.println("NO IDENTIFIER FOUND !");
            return true;
        }
        return false;
    }

    /**
     * Parse a right panel line: state color and history of the matching search label.
     * @param line The line of the info file to parse.
     * @param localAppDataContainer The data structure filled at parsing.
     * @return true once the "extra" line is reached, false else.
     */
    private boolean parseRightPanelLine(String line, AppDataContainer localAppDataContainer) {
        Token t0, t1, t2;
        int i;

        line = line.trim();
        t0 = Parser.getIdentifier(line, 0);
        if (t0.source.equals("extra")) {
            return true;
        }

        for (i = 0; i<MainActivity.searchLabels.length; i++) {
            if ((t0.type == TokenType.identifier) && (t0.source.equals(MainActivity.searchLabels[i]))) {
                t1 = Parser.getSpecificCharacter(line, t0.nextIndex, ':');
                if (t1.type == TokenType.character) {
                    t2 = Parser.getSignedInt(line, t1.nextIndex);
                    if (t2.type == TokenType.signedint) {
                        int value = Integer.parseInt(t2.source);
                        // The states 0 to 13 index tangoStatesColor, which therefore needs at
                        // least 14 entries. Anything else is shown grey.
                        if (value < 0 || 13 < value) {
                            localAppDataContainer.rightPanelTangoStateColor[i] = 0xff9b9b9b; // Unknown means grey...
                        } else {
                            localAppDataContainer.rightPanelTangoStateColor[i] = MainActivity.tangoStatesColor[value];
                        }
                        String cleanedString = getCleanedString(line, t2);
                        localAppDataContainer.rightPanelHistory[i] = cleanedString;
                    }
                }
                break;
            }
        }
        return false;
    }

    /**
     * Two characters after the state value are skipped, then the quotes are stripped and the text
     * is cut at "Speaker :". For example, label:3 "Open Speaker : x" gives "Open ". A "Speaker :"
     * at position 0 is not cut, because the test is id > 0.
     */
    private static String getCleanedString(String line, Token t2) {
        /* Keeps the text after the state value, without double quotes and without anything
         * from "Speaker :" on.
         */
        String cleanedString = line.substring(t2.nextIndex + 2); // Remove double quote;
        cleanedString = cleanedString.replace("\"", "");
        int id = cleanedString.indexOf("Speaker :");
        if(id > 0) {
            cleanedString = cleanedString.substring(0, id);
        }

        return cleanedString;
    }

    /**
     * This reads the synopsis.cache file written by getZipFile, and only the first zip entry is
     * extracted. Its lines are appended to plainText, and the extracted file is deleted after
     * reading.
     */
    private boolean extractZip(ArrayList<String> plainText) {
        try {
            /* Building a binary File in the cache directory that will store the unzip file result. */
            final int BUFFER = 2048;
            File cacheDir = mainActivity.getBaseContext().getCacheDir();

            File cacheFile = new File(cacheDir,"synopsis.cache");
            FileInputStream fis = new FileInputStream(cacheFile);
            ZipInputStream zis  = new ZipInputStream(fis);

            ZipEntry entry;
            entry = zis.getNextEntry();
            // Only the entry's file name is used, so the file stays inside the cache directory.
            String unzipCacheFilePath = new File(cacheDir, new File(entry.getName()).getName()).getPath();

            File unzipCacheFile;
            int count;
            byte data[] = new byte[BUFFER];
            FileOutputStream fos = new FileOutputStream(unzipCacheFilePath);
            BufferedOutputStream dest = new BufferedOutputStream(fos, BUFFER);
            while((count = zis.read(data, 0, BUFFER)) != -1){
                dest.write(data, 0, count);
            }
            dest.flush();
            dest.close();
            zis.close();
            fis.close();

            FileInputStream fis1 = new FileInputStream(unzipCacheFilePath);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis1));

            String line;
            while ((line = reader.readLine()) != null ) {
                plainText.add(line);
            }
            reader.close();
            fis1.close();

            unzipCacheFile = new File(unzipCacheFilePath);
            unzipCacheFile.delete();
        } catch(FileNotFoundException e) {
            localAppDataContainer.dataUnavailableDiagnostic = mainActivity.getBaseContext().getString(R.string.extract_file_not_found) + e.getMessage();
            localAppDataContainer.updateProblemId = UpdateProblemID.EXTRACTED_INFO_FILE_NOT_FOUND;
            return false;
        } catch(IOException e) {
            localAppDataContainer.dataUnavailableDiagnostic = mainActivity.getBaseContext().getString(R.string.extract_io_exception) + e.getMessage();
            localAppDataContainer.updateProblemId = UpdateProblemID.EXTRACTED_IO_EXCEPTION_READING_INFO_FILE;
            return false;
        } catch(Exception e) {
            localAppDataContainer.dataUnavailableDiagnostic = mainActivity.getBaseContext().getString(R.string.io_exception_getting_info_file) + e.getMessage();
            localAppDataContainer.updateProblemId = UpdateProblemID.IO_EXCEPTION_GETTING_INFO_FILE;
            return false;
        }
        return true;
    }

    /**
     * Downloads the file at the given URL into the cache file "synopsis.cache".
     * @param url The URL of the zip file.
     * @return false on file not found, I/O or any other error, true else.
     */
    private boolean getZipFile(String url) {
        final int BUFFER = 8192;
        File cacheFile;
        int count;

        File cacheDir = mainActivity.getBaseContext().getCacheDir();
        try {
            /* Download the file online, put it in a cache file. */
            URL url2 = new URL(url);
            URLConnection connection = url2.openConnection();
            connection.connect();

            InputStream input = new BufferedInputStream(connection.getInputStream());
            cacheFile = new File(cacheDir,"synopsis.cache"); // Should not exist anyway.
            cacheFile.delete();
            cacheFile = new File(cacheDir,"synopsis.cache");
            OutputStream output = new FileOutputStream(cacheFile);
            byte data[] = new byte[BUFFER];
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }
            output.flush();
            output.close();
            input.close();
        } catch(FileNotFoundException e) {
            localAppDataContainer.dataUnavailableDiagnostic = mainActivity.getBaseContext().getString(R.string.info_file_not_found);
            localAppDataContainer.updateProblemId = UpdateProblemID.INFO_FILE_NOT_FOUND;
            return false;
        }  catch(IOException e) {
            localAppDataContainer.dataUnavailableDiagnostic = mainActivity.getBaseContext().getString(R.string.io_exception_getting_info_file)+e.getMessage();
            localAppDataContainer.updateProblemId = UpdateProblemID.IO_EXCEPTION_GETTING_INFO_FILE;
            return false;
        } catch(Exception e) {
            localAppDataContainer.dataUnavailableDiagnostic = mainActivity.getBaseContext().getString(R.string.io_exception_getting_info_file)+e.getMessage();
            localAppDataContainer.updateProblemId = UpdateProblemID.IO_EXCEPTION_GETTING_INFO_FILE;
            return false;
        }

        return true;
    }

    /**
     * @param line The current line that the parser checks as info file content.
     * @param localAppDataContainer The data structure filled at parsing.
     * @return true if a line has been well parsed, false else.
     */
    private boolean parseLeftPanelLine(String line, AppDataContainer localAppDataContainer) {

        Token t0;

        if (line == null) {
            return false;
        }

        line = line.trim();
        t0 = Parser.getIdentifier(line, 0);

        if (t0.type == TokenType.identifier) {
            switch (t0.source) {
                case "ESRF_SYNOPSIS":
                    localAppDataContainer.infoDate = line.substring(14, line.length()-2);
                    return true;
                case "fillmode":
                    localAppDataContainer.fillingMode = extractValueBetweenDoubleQuotes(line);
                    return true;
                case "lifetime":
                    localAppDataContainer.lifetime = "\u03C4:" + extractValueBetweenDoubleQuotes(line);
                    return true;
                case "sb_lifetime":
                    localAppDataContainer.sbLifetime = "\u03C4:" + extractValueBetweenDoubleQuotes(line);
                    return true;
                case "current":
                    localAppDataContainer.current = "SR:" + extractValueBetweenDoubleQuotes(line);
                    return true;
                case "sb_current":
                    localAppDataContainer.sbCurrent = extractValueBetweenDoubleQuotes(line);
                    return true;
                case "hqpspower":
                    localAppDataContainer.hqpsPower = "HQPS output: " + extractValueBetweenDoubleQuotes(line);
                    return true;
                case "avpress":
                    localAppDataContainer.averagePressure = extractValueBetweenDoubleQuotes(line);
                    return true;
                case "bm":
                    localAppDataContainer.feBMStatesColor = new int[32];
                    for (int i = 0; i < 32; i++) {
                        localAppDataContainer.feBMStatesColor[i] = 0xff9b9b9b;
                    }
                    return parseIDBMStates(line.trim().substring(3), localAppDataContainer.feBMStatesColor);
                case "id":
                    localAppDataContainer.feIDStatesColor = new int[32];
                    for (int i = 0; i < 32; i++) {
                        localAppDataContainer.feIDStatesColor[i] = 0xff9b9b9b;
                    }
                    // The result is the parseIDBMStates outcome: false unless all 32 values were
                    // read.
                    return parseIDBMStates(line.trim().substring(3), localAppDataContainer.feIDStatesColor);
                case "history":
                    parseCurrentHistory(line.trim().substring(8));
                    return true;
                case "emith":
                    localAppDataContainer.emitX1 = extractValueBetweenDoubleQuotes(line);
                    return true;
                case "emitv":
                    localAppDataContainer.emitZ1 = extractValueBetweenDoubleQuotes(line);
                    return true;
                case "tuneh":
                    localAppDataContainer.qH = extractValueBetweenDoubleQuotes(line);
                    return true;
                case "tunev":
                    localAppDataContainer.qV = extractValueBetweenDoubleQuotes(line);
                    return true;
                case "tl2dose":
                    localAppDataContainer.tl2IntegralCharge = extractValueBetweenDoubleQuotes(line);
                    localAppDataContainer.tl2IntegralCharge = localAppDataContainer.tl2IntegralCharge.substring(0,localAppDataContainer.tl2IntegralCharge.length()-2);
                    try {
                        localAppDataContainer.tl2ChargeValueMicroCoulomb = Float.parseFloat(localAppDataContainer.tl2IntegralCharge);
                    } catch(Exception e) {
                        localAppDataContainer.tl2ChargeValueMicroCoulomb = 0;
                    }
                    localAppDataContainer.tl2IntegralCharge = localAppDataContainer.tl2IntegralCharge.concat("\u03BCC");
                    return true;
                case "tl2dose4h":
                    localAppDataContainer.tl2DoseFourHours = extractValueBetweenDoubleQuotes(line);
                    localAppDataContainer.tl2DoseFourHours = localAppDataContainer.tl2DoseFourHours.substring(0,localAppDataContainer.tl2DoseFourHours.length()-4);
                    localAppDataContainer.tl2DoseFourHours = localAppDataContainer.tl2DoseFourHours.concat("\u03BCC");
                    return true;
                case "orbitrmsh":
                    localAppDataContainer.orbitRMSh = extractValueBetweenDoubleQuotes(line);
                    localAppDataContainer.orbitRMSh = localAppDataContainer.orbitRMSh.substring(0,localAppDataContainer.orbitRMSh.length()-2);
                    localAppDataContainer.orbitRMSh = localAppDataContainer.orbitRMSh.concat("\u03BCm");
                    return true;
                case "orbitrmsv":
                    localAppDataContainer.orbitRMSv = extractValueBetweenDoubleQuotes(line);
                    localAppDataContainer.orbitRMSv = localAppDataContainer.orbitRMSv.substring(0,localAppDataContainer.orbitRMSv.length()-2);
                    localAppDataContainer.orbitRMSv = localAppDataContainer.orbitRMSv.concat("\u03BCm");
                    return true;
                case "orbitpeakh":
                    localAppDataContainer.orbitPeakH = extractValueBetweenDoubleQuotes(line);
                    localAppDataContainer.orbitPeakH = localAppDataContainer.orbitPeakH.substring(0,localAppDataContainer.orbitPeakH.length()-2);
                    localAppDataContainer.orbitPeakH = localAppDataContainer.orbitPeakH.concat("\u03BCm");
                    return true;
                case "orbitpeakv":
                    localAppDataContainer.orbitPeakV = extractValueBetweenDoubleQuotes(line);
                    localAppDataContainer.orbitPeakV = localAppDataContainer.orbitPeakV.substring(0,localAppDataContainer.orbitPeakV.length()-2);
                    localAppDataContainer.orbitPeakV = localAppDataContainer.orbitPeakV.concat("\u03BCm");
                    return true;
                case "opmesg":
                    localAppDataContainer.operatorMsg = extractValueBetweenDoubleQuotes(line);
                    return true;
                case "mode":
                    localAppDataContainer.mode = extractValueBetweenDoubleQuotes(line) + " : ";
                    return true;
            }
        } else {
            System.err.println("NO IDENTIFIER FOUND !");
        }
        return false;
    }

    /**
     * Gets the states of the 32 front ends specified in In (comma separated). When it returns, the
     * array id_colors stores the Tango color of each FE state.
     * @param In String that contain 32 comma separated signed integers.
     * @param id_colors The array to be filled with FE associated Tango status color.
     * @return true if 32 state has been read, false else.
     */
    private boolean parseIDBMStates(String In, int[] id_colors) {
        Token t0, t1;
        int i;

        t0 = new Token(TokenType.not_the_expected, "",0);
        for (i = 0; i < 31; i++) {
            t1 = Parser.getSignedInt(In, t0.nextIndex);
            if (t1.type != TokenType.signedint) {
                return false;
            }

            id_colors[i] = bm_id_toTangoColor(Integer.parseInt(t1.source) % 10);
            t0 = Parser.getSpecificCharacter(In, t1.nextIndex, ',');
            if (t0.type != TokenType.character) {
                return false;
            }
        }
        t1 = Parser.getSignedInt(In, t0.nextIndex);
        if (t1.type == TokenType.signedint) {
            id_colors[i] = bm_id_toTangoColor(Integer.parseInt(t1.source) % 10);
        }

        return (t1.type == TokenType.signedint);
    }

    /**
     * Reads a start offset followed by (offset, current) pairs, at most 511 of them.
     * The number of pairs read is stored in currentHistory[0].
     */
    private void parseCurrentHistory(String In) {
        Token t0, t1;
        int i = 1;
        float ui;

        t0 = Parser.getUInt(In, 0);
        if (t0.type != TokenType.uint) return;

        localAppDataContainer.currentHistory = new float[512];
        localAppDataContainer.currentHistoryOffsets = new long[512];

        localAppDataContainer.currentHistoryOffsets[0] = Long.parseLong(t0.source);
        t0 = Parser.getSpecificCharacter(In, t0.nextIndex, ',');
        while (true) {
            t1 = Parser.getUInt(In, t0.nextIndex);
            if (t1.type != TokenType.uint) return;
            localAppDataContainer.currentHistoryOffsets[i] = Long.parseLong(t1.source);

            t0 = Parser.getSpecificCharacter(In, t1.nextIndex, ',');
            t1 = Parser.getFloatingPoint(In, t0.nextIndex);
            if (t1.type != TokenType.floatingpoint) return;
            ui = Float.parseFloat(t1.source);

            // Currents below 0.09 are stored as 0, and the statistics then count them as "no
            // beam".
            if (ui < 0.09f) {
                localAppDataContainer.currentHistory[i] = 0;
            } else {
                localAppDataContainer.currentHistory[i] = ui;
            }

            t0 = Parser.getSpecificCharacter(In, t1.nextIndex, ',');
            // Slot 0 is reserved, so 511 pairs is the most that fits into 512 slots.
            if (t0.type == TokenType.error || i >= 511) {
                localAppDataContainer.currentHistory[0] = i;
                updateBeamAvailabilityStats(localAppDataContainer);
                return;
            }
            i++;
        }
    }

    /**
     * For each zero sample after the first, the gap since the previous offset is added up, then
     * rounded up to minutes. For example, zero samples with gaps of 60 and 90 give 150 / 60 = 2.5,
     * shown as "No beam : 3 min.".
     */
    private void updateBeamAvailabilityStats(AppDataContainer localAppDataContainer) {

        float [] ui = localAppDataContainer.currentHistory;
        long [] ti = localAppDataContainer.currentHistoryOffsets;
        int n = (int) localAppDataContainer.currentHistory[0];
        float timeNoBeam = 0;
        float averageI = 0;
        float value;

        for (int i=1; i < 1+n; i++) {
            value = ui[i];
            if((value == 0) && (i>1)) {  // Last condition avoid considering a value of 0 at beginning of measures...
                timeNoBeam += ti[i] - ti[i - 1];
            }
            averageI += value;
        }
        localAppDataContainer.noBeamTime = String.format("No beam : %d min.",(int)Math.ceil(timeNoBeam/60));

        // This is the mean over all n samples, zeros included. For example, 200, 0 and 198 give
        // 398 / 3, shown as "Aver. I:132.67 mA".
        averageI = (ti[n] > 0) ? averageI/n : 0;
        // Locale.US forces '.' as decimal separator whatever the default locale.
        localAppDataContainer.averageCurrent = String.format(Locale.US,"Aver. I:%3.2f mA", averageI);
    }

    /**
     * This returns the text between the first and the last double quote, so inner quotes are kept.
     * With fewer than two quotes it returns "-".
     */
    private String extractValueBetweenDoubleQuotes(String in) {
        int pos1,pos2;

        pos1 = in.lastIndexOf("\"");
        pos2 = in.indexOf("\"");
        if (pos1 > pos2) {
            return in.substring(pos2+1,pos1);
        }
        return "-";
    }

    private int bm_id_toTangoColor(int id) {
        /* Maps a front end state code to its display color; unknown codes are black. */
        switch (id) {
            default:
                return Color.BLACK;
            // -1 and 0 give the same grey as the default fill used by the callers, so a state 0
            // looks like an entry that was never parsed.
            case -1: // fallthrough
            case 0:
                return 0xff9B9B9B;
            case 1:
                return Color.GREEN;
            case 2:
                return Color.WHITE;
            case 3:
                return 0xff007C00; // Dark green.
            case 4:
                return Color.RED;
            case 5:
                return Color.MAGENTA;
            case 6:
                return 0xff80A0FF; // Light blue.
            case 7:
                return Color.YELLOW;
            case 8:
                return 0xffFF8000; // orange, vs Color.ORANGE;
        }
    }
}
