/*
 * Polls a zipped status file from a URL in an endless background loop, unpacks its first entry
 * into text lines and parses them into an AppDataContainer for MainActivity. On each poll
 * doInBackground allocates a fresh container under internalLock and fills it through getZipFile,
 * extractZip and the line parsers. A posted runnable then copies and clears it under the same lock
 * and hands the copy over under dataLockUI. Parsing is a state machine: main-panel lines until
 * "panel1", right-panel lines until "extra", then extra lines until TimeSinceEpoch, whose age
 * decides whether the poll counts as updated. Polls repeat about every ten seconds until
 * cancelled.
 */
package zennoren.fr.synopsis;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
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
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The params carry the zip URL in args[0], no progress is published, and the result is null, the
 * only value doInBackground returns.
 */
public class AcquisitionAsyncTask extends AsyncTask < String, String, String > {

    /**
     * Supplied by the activity and held only around postMachineData, so the UI thread is blocked
     * for as short a time as possible.
     */
    private Object dataLockUI; // to synchronize with the main gui thread
    /**
     * Guards localAppDataContainer between the background loop and the runnables it posts to the
     * main thread; each task creates its own lock.
     */
    protected Object internalLock; // to synchronize among asyn task internal threads.
    private MainActivity mainActivity; // owning activity
    private Handler mainThreadHandler; // reference to the handler of the main thread
    /**
     * Receives FillingPatternData through setData, always called from a runnable posted to
     * mainThreadHandler.
     */
    private FillingPatternModel fillPattModel;

    public AcquisitionAsyncTask(MainActivity iMainActivity, Object iDataLockUI, Handler iHandlerUI, FillingPatternModel iFillPattModel) {
        dataLockUI = iDataLockUI;
        mainActivity = iMainActivity;
        mainThreadHandler = iHandlerUI;
        internalLock = new Object();
        // This stores a reference, so setData later updates the same model object the caller
        // holds.
        fillPattModel = iFillPattModel; // keep a copy to be able to update its content later
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Each pass of the loop is one poll; the method returns only when the task has been cancelled,
     * and then returns null.
     */
    @Override
    protected String doInBackground(String... args) {

        // ------------------------------------
        // Parameters passed to the doInBackground() method using "AcquisitionAsyncTask.execute()"
        // ------------------------------------
        // args[0] = zipUrl;

        while (true) {

            // Connectivity is read again on every poll, so a network that appears or drops between
            // polls is noticed on the next one.
            ConnectivityManager cm = (ConnectivityManager) mainActivity.getBaseContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

            // ----------------------------
            // Lock access to internal data
            // ----------------------------
            synchronized (internalLock) {

                // safe to allocate new data here as internal data are locked
                localAppDataContainer = new AppDataContainer();

                // A null NetworkInfo means there is no active network; both offline branches skip
                // the download and record their own problem id and diagnostic.
                if (activeNetwork != null) {
                    if (activeNetwork.isConnected()) {
                        String zipUrl = args[0]; // file to be downloaded
                        // The download, extraction and parsing steps write diagnostics straight
                        // into localAppDataContainer, which is why they run while internalLock is
                        // held.
                        localAppDataContainer.dataUpdated = getAndParseInformation(zipUrl);
                        if (localAppDataContainer.dataUpdated) {
                            localAppDataContainer.updateProblemId = UpdateProblemID.ALL_OK;
                            localAppDataContainer.dataUnavailableDiagnostic = mainActivity.getBaseContext().getString(R.string.update_fine);
                            // Date.toString gives day, month, day of month, time, zone and year;
                            // when the zone text contains GMT, everything from it on is cut,
                            // leaving the day, date and time followed by a space. Otherwise the
                            // whole string is kept.
                            String lastUpdateString = new Date().toString();
                            int firstBlank = lastUpdateString.indexOf("GMT");
                            if(firstBlank != -1)
                            {
                                lastUpdateString = lastUpdateString.substring(0,firstBlank);
                            }
                            localAppDataContainer.lastUpdate = lastUpdateString;
                        } else {
                            // updateProblemId and the diagnostic keep whatever the download,
                            // extraction or parsing step recorded; only a file that set none (no
                            // TimeSinceEpoch line) gets this one.
                            Log.d("VDR", "The data container h'asnt been updated.");
                            if (localAppDataContainer.updateProblemId == UpdateProblemID.ALL_OK) {
                                localAppDataContainer.dataUnavailableDiagnostic = mainActivity.getString(R.string.file_outdated);
                            }
                        }
                    } else { // device not connected to a network
						localAppDataContainer.dataUpdated = false;
                        localAppDataContainer.updateProblemId = UpdateProblemID.NETWORK_NOT_CONNECTED;
                        localAppDataContainer.dataUnavailableDiagnostic = mainActivity.getBaseContext().getString(R.string.active_network_not_connected);
                    }
                } else { // no active network info
					localAppDataContainer.dataUpdated = false;
                    localAppDataContainer.updateProblemId = UpdateProblemID.NO_ACTIVE_NETWORK;
                    localAppDataContainer.dataUnavailableDiagnostic = mainActivity.getBaseContext().getString(R.string.active_network_info_unav);
                }

            } // end of synchronized (internalLock)

            // this posts infos to be updated in the UI
            if (mainThreadHandler != null) {
                // The runnable runs later on the handler's thread, possibly after the background
                // loop has already started the next poll.
                mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // We make a copy of internal data to future sync with the UI Thread
                        AppDataContainer synchronizedDataContainer; // used to sync the two threads
                        synchronized (internalLock) {
                            // The copy is taken under internalLock because the background loop
                            // replaces localAppDataContainer under the same lock on its next poll.
                            // A runnable that runs late finds the newest poll already posted by an
                            // earlier one.
                            if (localAppDataContainer == null) {
                                return;
                            }
                            synchronizedDataContainer = new AppDataContainer(localAppDataContainer);
                            // Cleared under the lock once copied. The next poll allocates a fresh
                            // container under the same lock.
                            localAppDataContainer = null;
                        }
                        // then access to UI data (locked only for a short period)
                        synchronized (dataLockUI) {
                            // update the data of the main activity
                            mainActivity.postMachineData(synchronizedDataContainer);
                        }
                        // Called outside dataLockUI, after postMachineData has stored the copy.
                        mainActivity.updateFields(false); // update data from the static data container
                    }
                });
            }

            // we now release the lock and wait a while to check if we need to cancel.
            for (int ctr = 0; ctr < 100; ctr++) {
                try {
                    if (!isCancelled()) {
                        Thread.sleep(100);
                    } else {
                        return null;
                    }
                } catch (InterruptedException e) { // not nice to catch the interrupted exception
                    // AsyncTask.cancel(true) interrupts the thread; breaking here skips the rest
                    // of the wait and the check below ends the task. An interrupt without
                    // cancellation starts the next poll at once.
                    break;
                }
            }

            if (isCancelled()) {
                return null;
            }
        }

    }

    /**
     * Each failing step records its own problem id and diagnostic in localAppDataContainer before
     * returning false, so the caller only has to look at the flag.
     */
    private boolean getAndParseInformation(String zipUrl) {

        Log.d("VDR", "Downloading " + zipUrl);

        // Download the zip file into the app private cache directory
        if (!getZipFile(zipUrl)) {
            Log.d("VDR", "Zip download has failed.");
            return false;
        }

        ArrayList < String > extractedFileLines = new ArrayList < > ();
        if (!extractZip(extractedFileLines)) {
            Log.d("VDR", "Zip extraction has failed.");
            return false;
        }

        // Parses into the same container the download steps wrote to; parseCurrentHistory writes
        // localAppDataContainer directly, so the two must stay the same object.
        return parseMachineData(extractedFileLines, localAppDataContainer);
    }


    // parses the main, right and extra panels one after the other
    private boolean parseMachineData(ArrayList < String > lines, AppDataContainer appDataContainer) {

        java.util.Iterator < String > iterator = lines.iterator();
        boolean panelUpdated = false;
        // 0 is the main panel, 1 the right panel, 2 the extra panel; once it reaches 3 every
        // further line falls to the default case and is ignored.
        int panel = 0;

        // One object per parse; the runnable below captures it, and no line after the posting
        // writes to it because the panel index has moved past 2.
        FillingPatternData fillPattData = new FillingPatternData();

        while (iterator.hasNext()) {

            String line = iterator.next();

            switch (panel) {

                case 0: // main panel
                    // Returns true on "panel1" and also on a line that does not start with an
                    // identifier, either of which moves parsing to the right panel.
                    panelUpdated = parseMainPanel(line, appDataContainer);
                    break;

                case 1: // RF panel
                    panelUpdated = parseRightPanelLine(line, appDataContainer);
                    break;

                case 2: // extra panel
                    panelUpdated = parseExtraPanelData(line, appDataContainer, fillPattData);
                    if (panelUpdated) {
                        // info[0] and info[1] take the already parsed current and sbCurrent
                        // strings, the latter prefixed with "SB:"; info[2] holds the SigmaI text
                        // only if such a line came earlier.
                        fillPattData.info[0] = appDataContainer.current;
                        fillPattData.info[1] = "SB:" + appDataContainer.sbCurrent;
                        // setData runs on the handler's thread; this runnable is queued before the
                        // container runnable that doInBackground posts after parsing.
                        mainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                fillPattModel.setData(fillPattData);
                            }
                        });
                    }
                    break;

                default:
                    panelUpdated = false;
                    break;
            }

            if (panelUpdated) { // if current panel parsing has been complete, we parse the next one
                panel++;
            }

        }

        // The result is the flag set by the TimeSinceEpoch line; a file without one leaves
        // dataUpdated as the container already had it.
        return appDataContainer.dataUpdated;
    }

    // parses the AAV=, FillingPattern[992]=, SigmaI=, IDPower= and TimeSinceEpoch= lines; TimeSinceEpoch= ends the extra panel
    private boolean parseExtraPanelData(String line, AppDataContainer appDataContainer, FillingPatternData fillPattData) {

        line = line.trim();
        System.out.println("parseExtraPanelData()....");

        // AAV= carries a published version string; any value other than the literal below flags an
        // app update. Like other data lines it returns false, so the extra panel continues.
        if (line.startsWith("AAV=")) {
            String publishedVersion = line.substring(4);
            if(!publishedVersion.equals("v2.2.8"))
            {
                // the published app version differs from this one
                appDataContainer.appUpdateAvailable = true;
            }
            return false;
        }

        if (line.startsWith("FillingPattern[992]=")) {

            // The 20 characters skipped are the key "FillingPattern[992]=" itself.
            String fillPatt = line.substring(20);

            Token token = new Token(TokenType.not_the_expected, "", 0);
            float sum = 0;
            // Reads BUCKETS_NBR - 1 floats each followed by a comma, then the last one with no
            // comma, adding each into sum. A float that fails to parse is logged and its slot is
            // not written.
            for (int i = 0; i < FillingPatternView.BUCKETS_NBR - 1; i++) {
                token = Parser.getFloatingPoint(fillPatt, token.nextIndex);
                if (token.type == TokenType.floatingpoint) {
                    float val = Float.parseFloat(token.source);
                    fillPattData.currents[i] = val;
                    sum += val;
                } else {
                    System.err.println("Unable to read float !");
                }
                token = Parser.getSpecificCharacter(fillPatt, token.nextIndex, ',');
                if (token.type == TokenType.not_the_expected)
                    System.err.println("Missing ',' after float !");
            }

            // last bucket
            token = Parser.getFloatingPoint(fillPatt, token.nextIndex);
            if (token.type == TokenType.floatingpoint) {
                float val = Float.parseFloat(token.source);
                fillPattData.currents[FillingPatternView.BUCKETS_NBR - 1] = val;
                sum += val;
            } else {
                System.err.println("Unable to read float !");
            }

            // no reliable filling pattern ?
            if (sum < 0.05) {
                for (int i = 0; i < FillingPatternView.BUCKETS_NBR; i++)
                    fillPattData.currents[i] = 0;
                fillPattData.currents[FillingPatternView.BUCKETS_NBR] = -1; // -1 marks an unreliable pattern
            } else {
                fillPattData.currents[FillingPatternView.BUCKETS_NBR] = 1; // 1 marks a valid pattern
            }

            return false;
        }

        // Skips the 7-character key; the value goes only into fillPattData.info[2] with a sigma
        // prefix and mA suffix, and info[2] is left unset when no float leads the value.
        if (line.startsWith("SigmaI=")) {
            String sigmaI = line.substring(7);
            Token token = Parser.getFloatingPoint(sigmaI, 0);
            if (token.type == TokenType.floatingpoint) {
                fillPattData.info[2] = "\u03C3:" + token.source + "mA";
            }
            return false;
        }

        // Skips the 8-character key; idPower is left unchanged when the value does not start with
        // a float.
        if (line.startsWith("IDPower=")) {
            String idPower = line.substring(8);
            Token token = Parser.getFloatingPoint(idPower, 0);
            if (token.type == TokenType.floatingpoint) {
                appDataContainer.idPower = "IDpow:" + token.source + "kW";
            }
            return false;
        }

        // Skips the 15-character key. This is the only line that returns true, so it ends the
        // extra panel whatever the outcome of its checks.
        if (line.startsWith("TimeSinceEpoch=")) {

            String tse = line.substring(15);
            Token token = Parser.getUInt(tse, 0);


            if(token.type == TokenType.uint) {
                long tse_long = 0;

                try {
                     tse_long = Integer.parseInt(token.source);

                } catch(NumberFormatException nfe) {

                    appDataContainer.dataUpdated = false;
                    appDataContainer.updateProblemId = UpdateProblemID.INFO_FILE_PARSING_ERROR;
                    appDataContainer.dataUnavailableDiagnostic = mainActivity.getBaseContext().getString(R.string.file_parsing_error);
                }

                // delta is the file's age in seconds measured against the device clock; a stamp 30
                // s old gives delta 30, which counts as up to date as long as it does not exceed
                // MainActivity.OUTDATED_FILE_DELAY_SEC.
                Instant nowInstant = Instant.now();
                long now = nowInstant.getEpochSecond();
                long delta = now - tse_long;

                Log.d("VDR", "Delta time now - tse = " + delta);
                if (delta > MainActivity.OUTDATED_FILE_DELAY_SEC) { // synopsis file is out-dated
                    appDataContainer.dataUpdated = false;
                    appDataContainer.updateProblemId = UpdateProblemID.INFO_FILE_OUTDATED;
                    appDataContainer.dataUnavailableDiagnostic = mainActivity.getBaseContext().getString(R.string.file_outdated);
                } else { // synopsis file is up-to-date
                    appDataContainer.dataUpdated = true;
                    appDataContainer.updateProblemId = UpdateProblemID.ALL_OK;
                    appDataContainer.dataUnavailableDiagnostic = mainActivity.getBaseContext().getString(R.string.update_fine);
                }
            } else {
                appDataContainer.dataUpdated = false;
                appDataContainer.updateProblemId = UpdateProblemID.INFO_FILE_PARSING_ERROR;
                appDataContainer.dataUnavailableDiagnostic = mainActivity.getBaseContext().getString(R.string.file_parsing_error);
            }
            return true;
        }

        // Unrecognised lines are ignored without ending the extra panel.
        return false;
    }

    // returns true at the end of the main panel ("panel1")
    private boolean parseMainPanel(String line, AppDataContainer appDataContainer) {

        // A null line keeps parsing in the main panel.
        if (line == null)
            return false;

        line = line.trim();

        Token tok = Parser.getIdentifier(line, 0);

        // Reported and returns true, which makes parseMachineData move on to the right panel.
        if (tok.type != TokenType.identifier) {
            System.err.println("NO IDENTIFIER FOUND !");
            return true;
        }

        // Every data key below returns false so the main panel continues; unknown keys are ignored
        // the same way.
        switch (tok.source) {

            case "panel1":
                // recognizes end of first panel
                return true;

            case "fillmode":
                appDataContainer.fillingMode = extractValueBetweenDoubleQuotes(line);
                break;

            case "avpress":
                appDataContainer.averagePressure = extractValueBetweenDoubleQuotes(line);
                break;

            case "bm":
                // 32 colours, all starting grey so slots not reached by a short or malformed train
                // stay grey rather than Java's default of 0.
                appDataContainer.feBMStatesColor = new int[32]; // hardcoded !
                for (int i = 0; i < 32; i++) // initialize to gray, not black
                    appDataContainer.feBMStatesColor[i] = 0xFF9B9B9B;

                // line is like this : bm=3,8, ... ,6
                line = line.trim();
                // Skips the 3-character "bm=" prefix; the parse result is not used here.
                parseIDBMStates(line.substring(3), appDataContainer.feBMStatesColor);

                break;


            case "id":
                appDataContainer.feIDStatesColor = new int[32]; // hardcoded !
                for (int i = 0; i < 32; i++) // initialize to gray, not black
                    appDataContainer.feIDStatesColor[i] = 0xFF9B9B9B;

                // line is like this : id=3,8, ... ,6
                line = line.trim();
                parseIDBMStates(line.substring(3), appDataContainer.feIDStatesColor);

                break;

            case "current":
                // The "SR:" prefix is kept; parseMachineData later copies this text into the
                // filling pattern info.
                appDataContainer.current = "SR:" + extractValueBetweenDoubleQuotes(line);
                break;

            case "mode":
                appDataContainer.mode = extractValueBetweenDoubleQuotes(line);
                // The separator is appended here so the UI can put another text straight after it.
                appDataContainer.mode += " : ";
                break;

            case "lifetime":
                appDataContainer.lifetime = "\u03C4:" + extractValueBetweenDoubleQuotes(line);
                break;

            case "sb_current":
                appDataContainer.sbCurrent = extractValueBetweenDoubleQuotes(line);
                break;

            case "sb_lifetime":
                appDataContainer.sbLifetime = "\u03C4:" + extractValueBetweenDoubleQuotes(line);
                break;

            case "history":
                line = line.trim();
                // Skips the 8-character "history=" prefix; parseCurrentHistory fills
                // localAppDataContainer, not this method's parameter.
                parseCurrentHistory(line.substring(8));
                break;


            case "orbitrmsh":
                appDataContainer.orbitRMSh = extractValueBetweenDoubleQuotes(line);
                // The last two characters of the quoted value are replaced by the micrometre
                // suffix, so a value "12.3xy" becomes "12.3μm".
                appDataContainer.orbitRMSh=appDataContainer.orbitRMSh.substring(0,appDataContainer.orbitRMSh.length()-2);
                appDataContainer.orbitRMSh =appDataContainer.orbitRMSh.concat("\u03bcm");
                break;
            case "orbitrmsv":
                appDataContainer.orbitRMSv = extractValueBetweenDoubleQuotes(line);
                appDataContainer.orbitRMSv=appDataContainer.orbitRMSv.substring(0,appDataContainer.orbitRMSv.length()-2);
                appDataContainer.orbitRMSv =appDataContainer.orbitRMSv.concat("\u03bcm");
                break;

            case "emith":
                appDataContainer.emitX1 = extractValueBetweenDoubleQuotes(line);
                break;
            case "emitv":
                appDataContainer.emitZ1 = extractValueBetweenDoubleQuotes(line);
                break;
            case "tuneh":
                appDataContainer.qH = extractValueBetweenDoubleQuotes(line);
                break;
            case "tunev":
                appDataContainer.qV = extractValueBetweenDoubleQuotes(line);
                break;

            case "opmesg":
                appDataContainer.operatorMsg = extractValueBetweenDoubleQuotes(line);
                break;

            case "orbitpeakh":
                appDataContainer.orbitPeakH = extractValueBetweenDoubleQuotes(line);
                appDataContainer.orbitPeakH=appDataContainer.orbitPeakH.substring(0,appDataContainer.orbitPeakH.length()-2);
                appDataContainer.orbitPeakH =appDataContainer.orbitPeakH.concat("\u03bcm");
                break;

            case "orbitpeakv":
                appDataContainer.orbitPeakV = extractValueBetweenDoubleQuotes(line);
                appDataContainer.orbitPeakV=appDataContainer.orbitPeakV.substring(0,appDataContainer.orbitPeakV.length()-2);
                appDataContainer.orbitPeakV =appDataContainer.orbitPeakV.concat("\u03bcm");
                break;

            case "tl2dose":
                appDataContainer.tl2IntegralCharge = extractValueBetweenDoubleQuotes(line);
                // The number is parsed before the μC suffix is added, so
                // tl2ChargeValueMicroCoulomb holds the float value, or 0 when the remaining text
                // is not a number.
                appDataContainer.tl2IntegralCharge=appDataContainer.tl2IntegralCharge.substring(0,appDataContainer.tl2IntegralCharge.length()-2);
                try {
                    appDataContainer.tl2ChargeValueMicroCoulomb = Float.parseFloat(appDataContainer.tl2IntegralCharge);
                } catch(Exception e) {
                    // no value -> do not consider
                    appDataContainer.tl2ChargeValueMicroCoulomb = 0f;
                }
                appDataContainer.tl2IntegralCharge =appDataContainer.tl2IntegralCharge.concat("\u03bcC");
                break;

            case "tl2dose4h":
                appDataContainer.tl2DoseFourHours = extractValueBetweenDoubleQuotes(line);
                // Four trailing characters are replaced here, and the suffix is μC/h.
                appDataContainer.tl2DoseFourHours=appDataContainer.tl2DoseFourHours.substring(0,appDataContainer.tl2DoseFourHours.length()-4);
                appDataContainer.tl2DoseFourHours =appDataContainer.tl2DoseFourHours.concat("\u03bcC/h");
                break;

            case "ESRF_SYNOPSIS":
                // The key is 13 characters, so index 14 skips it and one separator; the last two
                // characters of the line are dropped as well.
                appDataContainer.infoDate = line.substring(14,line.length()-2);
                break;

            case "hqpspower":
                appDataContainer.hqpsPower = "HQPS:" + extractValueBetweenDoubleQuotes(line);
                break;

                default:
                    return false;

        }
        return false;
    }

    /**
     * Same keys and formatting as parseMainPanel, but each recognised key returns true and unknown
     * keys or a missing identifier return false. bm and id return whether their whole train
     * parsed. There is no panel1 case, tl2dose4h gets a μC suffix and hqpspower a longer label.
     */
    private boolean parseLeftPanelLine(String line, AppDataContainer appDataContainer) {

        if (line == null)
            return false;

        line = line.trim();

        Token tok = Parser.getIdentifier(line, 0);

        if (tok.type != TokenType.identifier) {
            System.err.println("NO IDENTIFIER FOUND !");
            return false;
        }

        switch (tok.source) {
            case "fillmode":
                appDataContainer.fillingMode = extractValueBetweenDoubleQuotes(line);
                return true;

            case "avpress":
                appDataContainer.averagePressure = extractValueBetweenDoubleQuotes(line);
                return true;

            case "bm":
                appDataContainer.feBMStatesColor = new int[32]; // hardcoded !
                for (int i = 0; i < 32; i++) // initialize to gray, not black
                    appDataContainer.feBMStatesColor[i] = 0xFF9B9B9B;

                // line is like this : bm=3,8, ... ,6
                line = line.trim();
                return parseIDBMStates(line.substring(3), appDataContainer.feBMStatesColor);

            case "id":
                appDataContainer.feIDStatesColor = new int[32]; // hardcoded !

                for (int i = 0; i < 32; i++) // initialize to gray, not black
                    appDataContainer.feIDStatesColor[i] = 0xFF9B9B9B;

                // line is like this : id=3,8, ... ,6
                line = line.trim();
                return parseIDBMStates(line.substring(3), appDataContainer.feIDStatesColor);

            case "current":
                appDataContainer.current = "SR:" + extractValueBetweenDoubleQuotes(line);
                return true;

            case "lifetime":
                appDataContainer.lifetime = "\u03C4:" + extractValueBetweenDoubleQuotes(line);
                return true;

            case "sb_current":
                appDataContainer.sbCurrent = extractValueBetweenDoubleQuotes(line);
                return true;

            case "sb_lifetime":
                appDataContainer.sbLifetime = "\u03C4:" + extractValueBetweenDoubleQuotes(line);
                return true;

            case "history":
                line = line.trim();
                parseCurrentHistory(line.substring(8));
                return true;

            case "orbitrmsh":
                appDataContainer.orbitRMSh = extractValueBetweenDoubleQuotes(line);
                appDataContainer.orbitRMSh=appDataContainer.orbitRMSh.substring(0,appDataContainer.orbitRMSh.length()-2);
                appDataContainer.orbitRMSh =appDataContainer.orbitRMSh.concat("\u03bcm");
                return true;
            case "orbitrmsv":
                appDataContainer.orbitRMSv = extractValueBetweenDoubleQuotes(line);
                appDataContainer.orbitRMSv=appDataContainer.orbitRMSv.substring(0,appDataContainer.orbitRMSv.length()-2);
                appDataContainer.orbitRMSv =appDataContainer.orbitRMSv.concat("\u03bcm");
                return true;

            case "emith":
                appDataContainer.emitX1 = extractValueBetweenDoubleQuotes(line);
                return true;
            case "emitv":
                appDataContainer.emitZ1 = extractValueBetweenDoubleQuotes(line);
                return true;
            case "tuneh":
                appDataContainer.qH = extractValueBetweenDoubleQuotes(line);
                return true;
            case "tunev":
                appDataContainer.qV = extractValueBetweenDoubleQuotes(line);
                return true;

            case "opmesg":
                appDataContainer.operatorMsg = extractValueBetweenDoubleQuotes(line);
                return true;

            case "orbitpeakh":
                appDataContainer.orbitPeakH = extractValueBetweenDoubleQuotes(line);
                appDataContainer.orbitPeakH=appDataContainer.orbitPeakH.substring(0,appDataContainer.orbitPeakH.length()-2);
                appDataContainer.orbitPeakH =appDataContainer.orbitPeakH.concat("\u03bcm");
                return true;

            case "orbitpeakv":
                appDataContainer.orbitPeakV = extractValueBetweenDoubleQuotes(line);
                appDataContainer.orbitPeakV=appDataContainer.orbitPeakV.substring(0,appDataContainer.orbitPeakV.length()-2);
                appDataContainer.orbitPeakV =appDataContainer.orbitPeakV.concat("\u03bcm");
                return true;

            case "tl2dose":
                appDataContainer.tl2IntegralCharge = extractValueBetweenDoubleQuotes(line);
                appDataContainer.tl2IntegralCharge=appDataContainer.tl2IntegralCharge.substring(0,appDataContainer.tl2IntegralCharge.length()-2);
                try {
                    appDataContainer.tl2ChargeValueMicroCoulomb = Float.parseFloat(appDataContainer.tl2IntegralCharge);
                } catch(Exception e) {
                    // no value -> do not consider
                    appDataContainer.tl2ChargeValueMicroCoulomb = 0f;
                }
                appDataContainer.tl2IntegralCharge =appDataContainer.tl2IntegralCharge.concat("\u03bcC");
                return true;

            case "tl2dose4h":
                appDataContainer.tl2DoseFourHours = extractValueBetweenDoubleQuotes(line);
                appDataContainer.tl2DoseFourHours=appDataContainer.tl2DoseFourHours.substring(0,appDataContainer.tl2DoseFourHours.length()-4);
                appDataContainer.tl2DoseFourHours =appDataContainer.tl2DoseFourHours.concat("\u03bcC");
                return true;

            case "ESRF_SYNOPSIS":
                appDataContainer.infoDate = line.substring(14,line.length()-2);
                return true;

            case "hqpspower":
                appDataContainer.hqpsPower = "HQPS output: " + extractValueBetweenDoubleQuotes(line);
                return true;

            default:
                return false;

        }
    }


    // parses a right panel line: device label, state colour and last history; returns true at "extra"
    private boolean parseRightPanelLine(String line, AppDataContainer appDataContainer) {

        line = line.trim();

        Token tok = Parser.getIdentifier(line, 0);

        // The "extra" identifier ends the right panel and moves parsing to the extra panel.
        if (tok.source.equals("extra")) {

            return true;
        }

        // The index of the matching entry in MainActivity.searchLabels is the slot written in
        // rightPanelTangoStateColor and rightPanelHistory. Once a label matches, the method
        // returns false whether or not the rest of the line parsed.
        for (int i = 0; i < MainActivity.searchLabels.length; i++)
            if (tok.type == TokenType.identifier) {

                if (tok.source.equals(MainActivity.searchLabels[i])) {
                    // token 'label of device' identified

                    // looking for ":"
                    Token colon = Parser.getSpecificCharacter(line, tok.nextIndex, ':');

                    // Expected form: label, colon, signed colour code, then the quoted history
                    // text.
                    if (colon.type == TokenType.character) {
                        Token color = Parser.getSignedInt(line, colon.nextIndex);
                        if (color.type == TokenType.signedint) {

                            int colorInt = Integer.parseInt(color.source);
                            // Codes 0 to 13 index MainActivity.tangoStatesColor; any other code
                            // shows grey.
                            if (colorInt >= 0 && colorInt <= 13)
                                appDataContainer.rightPanelTangoStateColor[i] = MainActivity.tangoStatesColor[colorInt];
                            else
                                appDataContainer.rightPanelTangoStateColor[i] = 0xFF9B9B9B;

                            // the history contains first \" then other \"
                            String lastHistory = line.substring(color.nextIndex + 2).replace("\"", "");

                            // keep occurence of "Speaker :" but do not display it
                            // find ""Speaker" occurence if there is one
                            int indexOfSpeaker = lastHistory.indexOf("Speaker :");
                            // If the cleaned text is "Open Speaker : call", indexOf gives 5 and
                            // only "Open " is kept; text that starts with "Speaker :" gives 0 and
                            // is kept whole.
                            String importantHistoryOnly;
                            if(indexOfSpeaker > 0) { // exclude speaker message
                                importantHistoryOnly = lastHistory.substring(0, indexOfSpeaker);
                            } else { // keep all history
                                importantHistoryOnly = lastHistory;
                            }

                            appDataContainer.rightPanelHistory[i] = importantHistoryOnly;
                        }
                    }
                    return false;
                }
            }

        // A line whose identifier matches no label is ignored.
        return false;
    }


    // IDs and Bm train => colors of the units
    // reads the 32 integers in the IDs train (also possible to read the BM trains)
    private boolean parseIDBMStates(String states, int[] colors) {

        // The start token has nextIndex 0. Each of the first 31 integers must be followed by a
        // comma; the first failure returns false and leaves later slots as the caller set them.
        // The 32nd needs no comma.
        Token token = new Token(TokenType.not_the_expected, "", 0);
        for (int i = 0; i < 31; i++) {
            token = Parser.getSignedInt(states, token.nextIndex);
            if (token.type == TokenType.signedint) {
                // Only the last decimal digit picks the colour and the sign is kept: 13 % 10 = 3
                // gives dark green, while -12 % 10 = -2 falls to the black default.
                colors[i] = bm_id_toTangoColor(Integer.parseInt(token.source)%10);
                token = Parser.getSpecificCharacter(states, token.nextIndex, ',');
                if (token.type != TokenType.character)
                    return false;
            } else
                return false;
        }

        // last BM state
        token = Parser.getSignedInt(states, token.nextIndex);
        if (token.type == TokenType.signedint)
            colors[31] = bm_id_toTangoColor(Integer.parseInt(token.source)%10);

        // True only when all 32 states were read.
        return (token.type == TokenType.signedint);
    }

    /**
     * Maps a state digit to an ARGB colour; -1 and 0 share grey, and 9 or any other value gives
     * black.
     */
    private int bm_id_toTangoColor(int bmIdColor) {
        switch(bmIdColor) {
            case -1:
            case 0: // grey
                return 0xFF9B9B9B;
            case 1: // green
                return Color.GREEN;
            case 2: // white
                return Color.WHITE;
            case 3: // dark green
                return 0xFF007D00;
            case 4: // red
                return Color.RED;
            case 5: // magenta
                return Color.MAGENTA;
            case 6: // light blue
                return 0xFF80A0FF;
            case 7: // yellow
                return Color.YELLOW;
            case 8: // orange
                return 0xFFFF8000;
            default: // Black by default
                return Color.BLACK;
        }
    }

    // use this method to update the current history as well as the availability stats
    // input format is uints separated by commas
    private void parseCurrentHistory(String strHistory) {

        // Format is a first offset, then pairs of offset and current, all comma separated. With
        // "100,160,200.5,220,0.05", offsets[0] = 100, then offsets[1] = 160 with current 200.5,
        // then offsets[2] = 220 with 0.05, which is under ZERO_CURRENT and stored as 0.
        Token token = Parser.getUInt(strHistory, 0);
        // Without a leading integer the previous history arrays and stats are kept.
        if (token.type != TokenType.uint)
            return;

        // Fresh arrays start zeroed, so an early return below leaves the sample count in
        // currentHistory[0] at 0.
        localAppDataContainer.currentHistory = new float[MAX_HISTORY_SIZE];
        localAppDataContainer.currentHistoryOffsets = new long[MAX_HISTORY_SIZE];

        int size = 1;
        // The first offset has no current of its own and is the reference for the first gap.
        localAppDataContainer.currentHistoryOffsets[size - 1] = Long.parseLong(token.source);

        Token comma = Parser.getSpecificCharacter(strHistory, token.nextIndex, ',');
        while (true) {

            Token t = Parser.getUInt(strHistory, comma.nextIndex);
            if (t.type != TokenType.uint) {
                return;
            }

            localAppDataContainer.currentHistoryOffsets[size] = Long.parseLong(t.source);

            // comma separator
            Token fpt = Parser.getFloatingPoint(strHistory, Parser.getSpecificCharacter(strHistory, t.nextIndex, ',').nextIndex);
            if (fpt.type != TokenType.floatingpoint)
                return;
            float current = Float.parseFloat(fpt.source);

            // Stored as exactly 0, which updateBeamAvailabilityStats counts as time without beam.
            if (current < ZERO_CURRENT)
                current = 0;

            localAppDataContainer.currentHistory[size] = current;

            comma = Parser.getSpecificCharacter(strHistory, fpt.nextIndex, ',');
            // Slot 0 of currentHistory is reserved for the count, so at most MAX_HISTORY_SIZE - 1
            // (511) samples are stored. size counts the sample just stored before either test.
            // Only this break path reaches the count and the stats below; the returns above
            // leave both as they were.
            if (++size >= MAX_HISTORY_SIZE || comma.type == TokenType.error)
                break;
        }

        // In the example above size is 3 at the break, so the count becomes 2.
        localAppDataContainer.currentHistory[0] = size - 1; // do not forget to set array size

        // until now we have set : localAppDataContainer.currentHistory and localAppDataContainer.currentHistoryOffset
        // we can now update numbers something like "No beam: 8min"
        updateBeamAvailabilityStats(localAppDataContainer);

    }

    // the availability stats are based on history and history offset
    private void updateBeamAvailabilityStats( AppDataContainer appDataContainer) {

        // History and offsets come from the given container but the count from
        // localAppDataContainer; in the shown call they are the same object.
        float[] history = appDataContainer.currentHistory;
        long[] historyOffsets = appDataContainer.currentHistoryOffsets;

        int historySize = (int) localAppDataContainer.currentHistory[0];

        float noBeamTimeSec = 0;
        float avgCurrent = 0;

        // A zero sample adds the gap since the previous offset to the no-beam total, except sample
        // 1. With currents 200, 0, 0 at offsets 160, 220, 280 after offsets[0] = 100, this gives
        // 60 + 60 = 120 s, and the average is 200 / 3, about 66.67.
        for (int i = 1; i < historySize + 1; i++) {
            if (history[i] == 0 && i > 1)
                noBeamTimeSec += historyOffsets[i] - historyOffsets[i - 1];
            avgCurrent += history[i];
        }

        // no beam information
        appDataContainer.noBeamTime = String.format("No beam : %d min.", (int) (noBeamTimeSec / 60));

        // The average includes zero samples and is taken only when the last offset is positive;
        // otherwise it is 0.
        avgCurrent = historyOffsets[historySize] > 0 ? avgCurrent / historySize : 0;

        // average current information
        appDataContainer.averageCurrent = String.format(Locale.US,"Aver. I:%3.2f mA", avgCurrent);
    }

    /**
     * Null between a hand-off and the next poll; the background thread replaces it and the posted
     * runnable copies and clears it, both under internalLock.
     */
    private AppDataContainer localAppDataContainer = null;
    private final int MAX_HISTORY_SIZE = 512; // max number of samples in the current history
    private final float ZERO_CURRENT = 0.09F; // currents below this value are recorded as 0

    // extract the first entry of the cached zip file into a list of lines
    private boolean extractZip(ArrayList < String > lines) {
        try {
            // The file that getZipFile writes under the same name in the same directory.
            String zipname = "synopsis.cache";

            // first extract zip file into local cache directory
            File cacheDir = mainActivity.getBaseContext().getCacheDir();
            InputStream cacheStream = new FileInputStream(new File(cacheDir, zipname));
            ZipInputStream zipStream = new ZipInputStream(cacheStream);
            // Only the first entry is extracted; any further files in the archive are ignored.
            ZipEntry entry = zipStream.getNextEntry();
            File outFile = new File(cacheDir, entry.getName());
            // Canonical paths resolve "..", so an entry name that climbs out of the cache
            // directory fails this prefix test, and the IOException thrown is handled by this
            // method's own IOException branch.
            String canonicalBase = cacheDir.getCanonicalPath();
            if (!outFile.getCanonicalPath().startsWith(canonicalBase + File.separator)) {
                zipStream.close();
                throw new IOException("Zip entry outside of cache directory: " + entry.getName());
            }
            String path = outFile.getPath();
            byte buffer[] = new byte[2048];
            FileOutputStream fileStream = new FileOutputStream(path);
            BufferedOutputStream bufferedStream = new BufferedOutputStream(fileStream, buffer.length);
            int count;
            while ((count = zipStream.read(buffer, 0, buffer.length)) != -1) {
                bufferedStream.write(buffer, 0, count);
            }
            bufferedStream.flush();
            bufferedStream.close();
            zipStream.close();
            cacheStream.close();

            // convert file lines into a list

            FileInputStream fstream = new FileInputStream(path);
            BufferedReader br = new BufferedReader(new InputStreamReader(fstream));

            String strLine;
            while ((strLine = br.readLine()) != null) {
                lines.add(strLine);
            }

            br.close();
            fstream.close();

            // clean up
            File toClean = new File(path);
            // Only the extracted file is removed; synopsis.cache stays until the next download
            // replaces it.
            toClean.delete();

        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught before IOException, its superclass, so a missing
            // cache file gets its own diagnostic and problem id.
            localAppDataContainer.dataUnavailableDiagnostic = mainActivity.getBaseContext().getString(R.string.extract_file_not_found) + e.getMessage();
            localAppDataContainer.updateProblemId = UpdateProblemID.EXTRACTED_INFO_FILE_NOT_FOUND;
            return false;
        } catch (IOException e) {
            localAppDataContainer.dataUnavailableDiagnostic = mainActivity.getBaseContext().getString(R.string.extract_io_exception) + e.getMessage();
            localAppDataContainer.updateProblemId = UpdateProblemID.EXTRACTED_IO_EXCEPTION_READING_INFO_FILE;
            return false;
        } catch (Exception e) {
            // Any other exception records a diagnostic and fails the extraction. An archive with
            // no entries makes getNextEntry return null, and that ends up here.
            localAppDataContainer.dataUnavailableDiagnostic = mainActivity.getBaseContext().getString(R.string.io_exception_getting_info_file) + e.getMessage();
            localAppDataContainer.updateProblemId = UpdateProblemID.IO_EXCEPTION_GETTING_INFO_FILE;
            return false;
        }
        return true;
    }

    // download zip file from the internet
    private boolean getZipFile(String zipUrl) {

        int count;
        File cacheDir = mainActivity.getBaseContext().getCacheDir();

        try {
            URL url = new URL(zipUrl);
            // For an HTTP URL a 404 response surfaces as FileNotFoundException from
            // getInputStream, and a malformed URL throws MalformedURLException, which the
            // IOException branch handles.
            URLConnection connection = url.openConnection();
            connection.connect();
            InputStream in = new BufferedInputStream(connection.getInputStream());
            File file = new File(cacheDir, "synopsis.cache");
            // The previous download is removed only after the connection has opened, so a failed
            // connection leaves the old file in place.
            file.delete();
            file = new File(cacheDir, "synopsis.cache");
            OutputStream out = new FileOutputStream(file);

            // Copied in 8 KB chunks until end of stream.
            byte data[] = new byte[8192];
            while ((count = in.read(data)) != -1) {
                out.write(data, 0, count);
            }
            out.flush();
            out.close();
            in.close();


        } catch (FileNotFoundException e) {
            localAppDataContainer.dataUnavailableDiagnostic = mainActivity.getBaseContext().getString(R.string.info_file_not_found);
            localAppDataContainer.updateProblemId = UpdateProblemID.INFO_FILE_NOT_FOUND;
            return false;
        } catch (IOException e) {
            localAppDataContainer.dataUnavailableDiagnostic = mainActivity.getBaseContext().getString(R.string.io_exception_getting_info_file) + e.getMessage();
            localAppDataContainer.updateProblemId = UpdateProblemID.IO_EXCEPTION_GETTING_INFO_FILE;
            return false;
        } catch (Exception e) {
            // As in extractZip, this branch records a diagnostic and fails the download.
            localAppDataContainer.dataUnavailableDiagnostic = mainActivity.getBaseContext().getString(R.string.io_exception_getting_info_file) + e.getMessage();
            localAppDataContainer.updateProblemId = UpdateProblemID.IO_EXCEPTION_GETTING_INFO_FILE;
            return false;
        }
        return true;
    }

    @Override
    protected void onProgressUpdate(String...progress) {
    }

    /**
     * Never runs here: doInBackground returns only after cancellation, and AsyncTask then calls
     * onCancelled instead.
     */
    @Override
    protected void onPostExecute(String xml) {
    }


    // Example: line = input of the form : "tl2dose":"0.00"; will return 0.00
    private String extractValueBetweenDoubleQuotes(String line) {
        // Returns "-" when the line holds fewer than two double quotes. Otherwise it spans from
        // the first quote to the last, so key="12.5" gives 12.5 while a"b"c"d gives b"c, keeping
        // inner quotes.
        String ret = "-";
        int lastPos=line.lastIndexOf("\"");
        int firstPos=line.indexOf("\"");
        if(lastPos > firstPos) {
            ret=line.substring(firstPos+1,lastPos);
        }
        return ret;
    }
}
