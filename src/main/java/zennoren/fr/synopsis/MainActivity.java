/*
 * Shows live machine status on four swipeable panels: a main figures page, a grid of subsystem
 * state tiles, two rows of 32 front-end state tiles, and a filling-pattern view. onResume starts
 * an AcquisitionTask with a fresh AppDataContainer, a main-thread Handler, the shared dataLock and
 * the filling-pattern model, and onPause/onStop stop it again. updateFields reads machineData
 * under dataLock and refreshes only the panel the ViewFlipper currently shows. It also raises the
 * update notice or the problem popup. Horizontal flings seen in dispatchTouchEvent switch panels.
 * Taps on the operator message or a state tile open dialogs built from the same data container.
 */
package zennoren.fr.synopsis;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.GestureDetectorCompat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

public class MainActivity extends Activity {

    public static final String V_TAG = "[Version 2.5.0]";

    public static final String AAV = "";

    public static final long OUTDATED_FILE_DELAY_SEC = 120;

    /**
     * Fourteen opaque ARGB colours (alpha 0xff), one per state in the order given by the inline
     * comments; several states share a colour, so a colour alone does not identify a state.
     */
    public static final int[] tangoStatesColor = {
            0xff00FF00, // ON: green
            0xffFFFFFF, // OFF: white
            0xffFFFFFF, // CLOSE: white
            0xff00FF00, // OPEN: green
            0xffFFFFFF, // INSERT: white
            0xff00FF00, // EXTRACT: green
            0xff80A0FF, // MOVING: light blue
            0xffFFFF00, // STANDBY: yellow
            0xffFF0000, // FAULT: red
            0xffCCCC7A, // INIT: beige
            0xff007C00, // RUNNING: dark green
            0xffFF8000, // ALARM: orange
            0xffFF00FF, // DISABLE: magenta
            0xff9B9B9B  // UNKNOWN: grey
    };


    /**
     * Fifty subsystem labels; a label's index is the index used in the data container's
     * rightPanelHistory and rightPanelTangoStateColor arrays, and rightPanelButtons is sized from
     * this array's length.
     */
    public static final String[] searchLabels = {
            "LINAC",
            "PSS-LINAC",
            "INJ-VAC",
            "TL1-PS",
            "SY-INJ",
            "SY-INTLK",
            "SY-RF",
            "SY-PS",
            "SY-SEXT",
            "SYCO-PS",
            "SY-VAC",
            "SY-EXT",
            "SY-DIAG",
            "TL2-PS",
            "TL2-DIAG",
            "RF-352MHZ",
            "SR-INJ",
            "INJ-PERM",
            "PSS-INJ",
            "RF-TRA",
            "SR-ACORR",
            "SRCO-PS",
            "SR-PS",
            "RF-CAV",
            "SR-BPM",
            "SR-ORBIT",
            "SR-VAC",
            "SR-INTLK",
            "SCRAPER",
            "SR-DIAG",
            "PSS-VAC",
            "ID",
            "FEEDB",
            "PSS-BEAM",
            "HOTSWAP",
            "SR-TH",
            "ALGE",
            "FLUIDS",
            "CS-ROOM",
            "HVAC",
            "BEAML",
            "CRYO-TZ",
            "INFRA",
            "ELT-HD",
            "W-LEAK",
            "HQPS",
            "VOICE",
            "HDB",
            "HOSTS",
            "TIMING"
    };

    // Data retrieved from the data source
    private AppDataContainer machineData = null;

    // Asynchronous acquisition task
    private AcquisitionTask acqThread = null;

    // Detect fling gestures used to switch panels
    private GestureDetectorCompat motionDetector = null;

    // Operator message dialog if existing.
    private AlertDialog opMsg = null;

    // Acquisition task handler
    private Handler mainThreadHandler = null;

    // Object controlling access to MachineData instance
    private final Object dataLock = new Object();

    // Filling pattern data model
    private final FillingPatternModel fillingPatternModel = new FillingPatternModel();

    // Avoid creating several time the new app. AlertDialog
    private boolean updateMsgAlreadyShown = false;

    // Avoid creating several time the app. problem AlertDialog
    private boolean problemAlreadyShown = false;

    // XOR key for the data source URL
    private final char[] hashKey = {};



    // IDButtons for front-end panel
    private final View[] idButtons = new View[32];

    // BMButtons for front-end panel
    private final View[] bmButtons = new View[32];

    // Right panel buttons
    private final View[] rightPanelButtons = new View[searchLabels.length];

    // Main panel text widgets
    private EditText current = null;
    private EditText lifetime = null;
    private EditText integralCharge = null;
    private EditText tl2DoseOnFourHours = null;
    private EditText filling = null;
    private EditText avCur = null;
    private EditText noBeam = null;
    private EditText operatorMsg = null;
    private EditText orbitX = null;
    private EditText orbitZ = null;
    private EditText orbitPkX = null;
    private EditText orbitPkZ = null;
    private EditText emittanceX = null;
    private EditText emittanceZ = null;
    private EditText qH = null;
    private EditText qV = null;
    private EditText singleCurrent = null;
    private EditText singleLifetime = null;
    /**
     * These three are plain TextViews rather than EditTexts, but they are filled the same way by
     * updateMainPanel.
     */
    private TextView pressure = null;
    private TextView hqpsPower = null;
    private TextView idPower = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, so these two calls have to stay
        // ahead of the layout inflation.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);

        // Object detecting specific motion patterns
        motionDetector = new GestureDetectorCompat(this, new MainViewGestureListener());

        // Retrieve the ViewFlipper from the layout
        final ViewFlipper flipper = findViewById(R.id.viewFlipper);

        // We define animations.
        flipper.setInAnimation(this, R.anim.in_from_left);
        // The initial animations match the backward direction; onFling resets both animations on
        // every swipe, so these only matter until the first fling.
        flipper.setOutAnimation(this, R.anim.out_to_right);

        // Register event listeners to displayed
        registerEventListeners();

        // Store ID Button ID in array
        getAndStoreIDButtonID();

        // Store BM Button ID in array
        getAndStoreBMButtonID();

        // Store right panel button ID in array
        getAndStoreRightPanelButtonID();

        // Retrieve fields to be updated

        current = findViewById(R.id.currentTextEdit);
        // Every widget reference below is captured once here and written later by updateMainPanel
        // without a null check, so each id must exist in activity_main.
        lifetime = findViewById(R.id.lifetimeTextEdit);
        integralCharge = findViewById(R.id.chargeIntegralTextEdit);
        tl2DoseOnFourHours = findViewById(R.id.chargeFourHourValueTextEdit);
        filling =  findViewById(R.id.fillingEditTexteditText);
        avCur =  findViewById(R.id.averageBeamEditText);
        noBeam =  findViewById(R.id.noBeamEditText);
        operatorMsg = findViewById(R.id.operatorMessageEditText);
        orbitX = findViewById(R.id.orbitXEditText);
        orbitZ = findViewById(R.id.orbitZEditText);
        orbitPkX = findViewById(R.id.orbitPeakXEditText);
        orbitPkZ = findViewById(R.id.orbitPeakZEditText);
        emittanceX = findViewById(R.id.emittanceXEditText);
        emittanceZ = findViewById(R.id.emittanceZEditText);
        qH = findViewById(R.id.tuneXEditText);
        qV = findViewById(R.id.tuneZEditText);
        pressure = findViewById(R.id.averagePressureTextView);
        hqpsPower = findViewById(R.id.hqpsTextView);
        idPower = findViewById(R.id.idpowerTextView);
        singleCurrent = findViewById(R.id.singleCurrentEditText);
        singleLifetime = findViewById(R.id.singleLifetimeEditText);

        // Retrieve main filling pattern view and controller
        FillingPatternView view = findViewById(R.id.fillingPatternView);
        // The controller is given the view first, then both are registered as model listeners, so
        // changes pushed into fillingPatternModel reach them without going through updateFields.
        FillingPatternController controller = findViewById(R.id.fillingPatternController);

        // Attach the controller to the view
        controller.setView(view);

        // Register both the view and the controller to the data model
        fillingPatternModel.addListener(view);
        fillingPatternModel.addListener(controller);

        // Attach filling pattern view, bunch and dose fields
        view.attachViews(findViewById(R.id.srView), findViewById(R.id.sbView), findViewById(R.id.sdView));
    }


    protected void onStart() {
        super.onStart();
    }


    protected void onRestart() {
        super.onRestart();
    }


    /**
     * Each resume builds a new data container, Handler and task, so nothing from a previous run is
     * reused.
     */
    protected void onResume() {

        super.onResume();

        // Restart/Start the acquisition  thread.
        startAcquisitionThread();
    }


    protected void onPause() {
        super.onPause();

        // Stop acquisition thread
        stopAcquisitionThread();
    }


    /**
     * onPause has normally already stopped the task, so here acqThread is null and only the
     * one-second wait in stopAcquisitionThread runs.
     */
    protected void onStop() {
        super.onStop();

        // Stop acquisition thread
        stopAcquisitionThread();
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);
        return true;
    }


    /**
     * exitItemAbout closes the activity; menuItemAbout opens the about dialog; any other id falls
     * through to the framework.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.exitItemAbout:
                finish();
                return true;
            case R.id.menuItemAbout:
                showAbout();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Slots are filled by position, not by label; updateRightPanel gives slot i the colour at
     * index i, while getTileDiagnosticString finds its index from the tapped button's text, so the
     * two lookups agree only where slot i holds the button whose text starts with searchLabels[i].
     */
    private void getAndStoreRightPanelButtonID() {

        rightPanelButtons[0] = findViewById(R.id.linacButton);
        rightPanelButtons[1] = findViewById(R.id.psslinacButton);
        rightPanelButtons[2] = findViewById(R.id.injvacButton);
        rightPanelButtons[3] = findViewById(R.id.tl1psButton);
        rightPanelButtons[4] = findViewById(R.id.syinjButton);
        rightPanelButtons[5] = findViewById(R.id.syintlkButton);
        rightPanelButtons[6] = findViewById(R.id.syrfButton);
        rightPanelButtons[7] = findViewById(R.id.sypsButton);
        rightPanelButtons[8] = findViewById(R.id.sysextButton);
        rightPanelButtons[9] = findViewById(R.id.sycopsButton);
        rightPanelButtons[10] = findViewById(R.id.syvacButton);
        rightPanelButtons[11] = findViewById(R.id.syextButton);
        rightPanelButtons[12] = findViewById(R.id.sydiagButton);
        rightPanelButtons[13] = findViewById(R.id.tl2psButton);
        rightPanelButtons[14] = findViewById(R.id.tl2diagButton);
        rightPanelButtons[15] = findViewById(R.id.rf352mhzButton);
        rightPanelButtons[16] = findViewById(R.id.srinjButton);
        rightPanelButtons[17] = findViewById(R.id.injpermButton);
        rightPanelButtons[18] = findViewById(R.id.pssinjButton);
        rightPanelButtons[19] = findViewById(R.id.rftraButton);
        rightPanelButtons[20] = findViewById(R.id.sracorrButton);
        rightPanelButtons[21] = findViewById(R.id.srcopsButton);
        rightPanelButtons[22] = findViewById(R.id.srpsButton);
        rightPanelButtons[23] = findViewById(R.id.rfcavButton);
        rightPanelButtons[24] = findViewById(R.id.srbpmButton);
        rightPanelButtons[25] = findViewById(R.id.srorbitButton);
        rightPanelButtons[26] = findViewById(R.id.srvacButton);
        rightPanelButtons[27] = findViewById(R.id.srintlkButton);
        rightPanelButtons[28] = findViewById(R.id.scraperButton);
        rightPanelButtons[29] = findViewById(R.id.srdiagButton);
        rightPanelButtons[30] = findViewById(R.id.pssvacButton);
        rightPanelButtons[31] = findViewById(R.id.idButton);
        rightPanelButtons[32] = findViewById(R.id.feedbButton);
        rightPanelButtons[33] = findViewById(R.id.pssbeamButton);
        rightPanelButtons[34] = findViewById(R.id.alucoolButton);
        rightPanelButtons[35] = findViewById(R.id.srthButton);
        rightPanelButtons[36] = findViewById(R.id.algeButton);
        rightPanelButtons[37] = findViewById(R.id.fluidsButton);
        rightPanelButtons[38] = findViewById(R.id.csroomButton);
        rightPanelButtons[39] = findViewById(R.id.hvacButton);
        rightPanelButtons[40] = findViewById(R.id.beamlButton);
        rightPanelButtons[41] = findViewById(R.id.infraButton);
        rightPanelButtons[42] = findViewById(R.id.elthdButton);
        rightPanelButtons[43] = findViewById(R.id.wleakButton);
        rightPanelButtons[44] = findViewById(R.id.hqpsButton);
        rightPanelButtons[45] = findViewById(R.id.tzCryoButton);
        rightPanelButtons[46] = findViewById(R.id.voiceButton);
        rightPanelButtons[47] = findViewById(R.id.hdbButton);
        rightPanelButtons[48] = findViewById(R.id.vmeButton);
        rightPanelButtons[49] = findViewById(R.id.admButton);
    }


    /**
     * Fills exactly 32 slots; updateFrontEndPanel reads all 32 without a null check, so each
     * bmButton id must be in the layout.
     */
    private void getAndStoreBMButtonID() {

        bmButtons[0] = findViewById(R.id.bmButton1);
        bmButtons[1] = findViewById(R.id.bmButton2);
        bmButtons[2] = findViewById(R.id.bmButton3);
        bmButtons[3] = findViewById(R.id.bmButton4);
        bmButtons[4] = findViewById(R.id.bmButton5);
        bmButtons[5] = findViewById(R.id.bmButton6);
        bmButtons[6] = findViewById(R.id.bmButton7);
        bmButtons[7] = findViewById(R.id.bmButton8);
        bmButtons[8] = findViewById(R.id.bmButton9);
        bmButtons[9] = findViewById(R.id.bmButton10);
        bmButtons[10] = findViewById(R.id.bmButton11);
        bmButtons[11] = findViewById(R.id.bmButton12);
        bmButtons[12] = findViewById(R.id.bmButton13);
        bmButtons[13] = findViewById(R.id.bmButton14);
        bmButtons[14] = findViewById(R.id.bmButton15);
        bmButtons[15] = findViewById(R.id.bmButton16);
        bmButtons[16] = findViewById(R.id.bmButton17);
        bmButtons[17] = findViewById(R.id.bmButton18);
        bmButtons[18] = findViewById(R.id.bmButton19);
        bmButtons[19] = findViewById(R.id.bmButton20);
        bmButtons[20] = findViewById(R.id.bmButton21);
        bmButtons[21] = findViewById(R.id.bmButton22);
        bmButtons[22] = findViewById(R.id.bmButton23);
        bmButtons[23] = findViewById(R.id.bmButton24);
        bmButtons[24] = findViewById(R.id.bmButton25);
        bmButtons[25] = findViewById(R.id.bmButton26);
        bmButtons[26] = findViewById(R.id.bmButton27);
        bmButtons[27] = findViewById(R.id.bmButton28);
        bmButtons[28] = findViewById(R.id.bmButton29);
        bmButtons[29] = findViewById(R.id.bmButton30);
        bmButtons[30] = findViewById(R.id.bmButton31);
        bmButtons[31] = findViewById(R.id.bmButton32);
    }


    /**
     * Same scheme as the BM row: 32 slots that updateFrontEndPanel colours from feIDStatesColor by
     * the same index.
     */
    private void getAndStoreIDButtonID() {

        idButtons[0] = findViewById(R.id.idButton1);
        idButtons[1] = findViewById(R.id.idButton2);
        idButtons[2] = findViewById(R.id.idButton3);
        idButtons[3] = findViewById(R.id.idButton4);
        idButtons[4] = findViewById(R.id.idButton5);
        idButtons[5] = findViewById(R.id.idButton6);
        idButtons[6] = findViewById(R.id.idButton7);
        idButtons[7] = findViewById(R.id.idButton8);
        idButtons[8] = findViewById(R.id.idButton9);
        idButtons[9] = findViewById(R.id.idButton10);
        idButtons[10] = findViewById(R.id.idButton11);
        idButtons[11] = findViewById(R.id.idButton12);
        idButtons[12] = findViewById(R.id.idButton13);
        idButtons[13] = findViewById(R.id.idButton14);
        idButtons[14] = findViewById(R.id.idButton15);
        idButtons[15] = findViewById(R.id.idButton16);
        idButtons[16] = findViewById(R.id.idButton17);
        idButtons[17] = findViewById(R.id.idButton18);
        idButtons[18] = findViewById(R.id.idButton19);
        idButtons[19] = findViewById(R.id.idButton20);
        idButtons[20] = findViewById(R.id.idButton21);
        idButtons[21] = findViewById(R.id.idButton22);
        idButtons[22] = findViewById(R.id.idButton23);
        idButtons[23] = findViewById(R.id.idButton24);
        idButtons[24] = findViewById(R.id.idButton25);
        idButtons[25] = findViewById(R.id.idButton26);
        idButtons[26] = findViewById(R.id.idButton27);
        idButtons[27] = findViewById(R.id.idButton28);
        idButtons[28] = findViewById(R.id.idButton29);
        idButtons[29] = findViewById(R.id.idButton30);
        idButtons[30] = findViewById(R.id.idButton31);
        idButtons[31] = findViewById(R.id.idButton32);
    }


    /**
     * Shows the about text followed by a blank line and V_TAG; the shown dialog is kept in opMsg,
     * and the layout's OK button closes it with cancel.
     */
    protected void showAbout() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View view = getLayoutInflater().inflate(R.layout.about, null, false);

        final TextView mainText = view.findViewById(R.id.about_credits);
        mainText.setTextColor(0xfff0f0f0);

        mainText.setText(getResources().getString(R.string.aboutText) + "\n\n" + MainActivity.V_TAG);

        final Button button = view.findViewById(R.id.operatorMessageOKButton);

        builder.setView(view);
        builder.create();
        final AlertDialog dialog = opMsg = builder.show();
        button.setOnClickListener(view1 -> dialog.cancel());
    }


    /**
     * Reads machineData directly, so it needs a container to be present; the text holds the
     * operator message in quotes, then the download time and the file update time from the
     * container.
     */
    protected void showOperatorMsg() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View view = getLayoutInflater().inflate(R.layout.operator_msg, null, false);

        final TextView mainText = view.findViewById(R.id.main_text);
        mainText.setTextColor(0xfff0f0f0);

        mainText.setText("Operator's message:\n\n'" + machineData.operatorMsg + "'" + "\n\nFile downloaded on:" + machineData.lastUpdate + "\nFile updated on:" + machineData.infoDate);

        final Button button = view.findViewById(R.id.operatorMessageOKButton);

        builder.setView(view);
        builder.create();
        final AlertDialog dialog = opMsg = builder.show();
        button.setOnClickListener(view1 -> dialog.cancel());
    }


    /**
     * Shown at most once per activity instance, since the flag is set after the first display and
     * nothing here clears it.
     */
    protected void showUpdateAvailableMsg() {

       if (!updateMsgAlreadyShown) {

            // Decode the update location with a XOR key
            final char[] key = {};
            final char[] code = "Errour during file parsing!!".toCharArray();
            // Each character of the text is XORed with the key character at the same index, for as
            // many positions as the key has; the text must be at least as long as the key.
            for(int i=0; i< key.length;i++)
                code[i]^=key[i];
            final String url = new String(code);

            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final View view = getLayoutInflater().inflate(R.layout.update_msg, null, false);

            final TextView mainText = view.findViewById(R.id.main_text);
            mainText.setTextColor(0xffffffff);

            mainText.setText("A new version of the ESRF Synoptic application is available here:\n\n" + url + "\n\nPrevious application version uninstall " +
                    "might be needed if you are using beta version.");

            final Button button = view.findViewById(R.id.operatorMessageOKButton);

            builder.setView(view);
            builder.create();
            final AlertDialog dialog = opMsg = builder.show();
            button.setOnClickListener(view1 -> dialog.cancel());

            updateMsgAlreadyShown = true;
        }
    }

    /**
     * Displays the container's dataUnavailableDiagnostic text when an update request finds no
     * fresh data.
     */
    protected void showProblemPopup() {

        if (!problemAlreadyShown) {

            // Setting the flag before building the dialog keeps repeated failed updates from
            // stacking more popups while one is open.
            problemAlreadyShown = true;

            System.out.println("showProblemPopup()");

            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final View view = getLayoutInflater().inflate(R.layout.problem_popup, null, false);

            final TextView mainText = view.findViewById(R.id.main_text);
            mainText.setTextColor(0xffffffff);

            mainText.setText(machineData.dataUnavailableDiagnostic);

            final Button button = view.findViewById(R.id.operatorMessageOKButton);

            builder.setView(view);
            // Back or a tap outside re-arms the popup as OK does.
            builder.setOnCancelListener(dialogInterface -> problemAlreadyShown = false);
            builder.create();
            final AlertDialog dialog = opMsg = builder.show();
            // cancel also fires the cancel listener set above, so the flag is cleared by both
            // paths; clearing it twice is harmless.
            button.setOnClickListener(view1 -> {
                dialog.cancel();
                problemAlreadyShown = false;
            });
        }
    }

    /**
     * Finds the label index by a linear scan for the first entry the button text starts with; for
     * example, text "PSS-LINAC ..." fails on "LINAC" at 0 and matches "PSS-LINAC" at 1. The header
     * then gets the label and that index's state colour, and the result is that index's history or
     * a fallback. With no match, the header is left untouched.
     */
    private String getTileDiagnosticString(View v, TextView header) {

        // Retrieve text associated with button
        final String text = ((Button) v).getText().toString();
        int index = 0;
        String s;

        while (index < searchLabels.length) {
            if (text.startsWith(searchLabels[index])) {
                break;
            }
            index++;
        }

        if (index < searchLabels.length) {
            if(machineData.rightPanelHistory[index] != null) {
                s = machineData.rightPanelHistory[index];
            }
            else {
                s = "No history informations available.";
            }
            header.setText(searchLabels[index] + " state detail :");
            header.setBackgroundColor(machineData.rightPanelTangoStateColor[index]);
        }
        else {
            s = "No match found, this is a software bug !";
        }

        return s;
    }

    /**
     * Does nothing until a container exists whose dataUpdated flag is set, so tapping a tile
     * before the first good acquisition opens no dialog.
     */
    public void rightTileClicked(View v) {

        if(machineData == null) {
            return;
        }
        else {
            if(!machineData.dataUpdated) {
                return;
            }
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View view = getLayoutInflater().inflate(R.layout.state_history, null);

        final EditText text = view.findViewById(R.id.tileHistoryTextView);
        final TextView header = view.findViewById(R.id.stateHistoryHeader);

        String s = getTileDiagnosticString(v, header);

        // The history text carries literal backslash-n pairs; each pair is turned into a real line
        // break, so "A\nB" as four characters shows as two lines.
        s = s.replace("\\n", "\n");
        text.setText(s);

        builder.setView(view);
        final AlertDialog dialog = builder.create();
        Button button = view.findViewById(R.id.closeStateHistoryButton);
        button.setOnClickListener(view1 -> dialog.dismiss());

        dialog.show();
    }

    /**
     * The no-argument Handler binds to the looper of the calling thread, which is the main thread
     * here because this runs from onResume.
     */
    private void startAcquisitionThread() {

        // Allocate a new machineData instance
        machineData = new AppDataContainer();

        // Allocate a new handler to manage update
        mainThreadHandler = new Handler();

        // Get URL
        final char[] key = this.hashKey;
        // The data source address is kept XORed in a string resource and restored character by
        // character with hashKey before being passed to the task.
        final char[] code = this.getString(R.string.data_source_orl).toCharArray();
        for(int i=0; i< key.length; i++)
            code[i]^=key[i];
        final String url = new String(code);

        // Create and launch acquisition thread
        acqThread = new AcquisitionTask(this, dataLock, mainThreadHandler, fillingPatternModel);
        acqThread.execute(url);
    }

    /**
     * Replaces the container the panels read; later updateFields calls use the new instance.
     */
    protected void postMachineData(AppDataContainer data) {

        this.machineData = data;
    }


    /**
     * Clears the task, container and handler so the next onResume starts clean; when acqThread is
     * already null the block is skipped.
     */
    private void stopAcquisitionThread() {

        if(acqThread != null) {
            acqThread.stop_thread();
            machineData = null;
            mainThreadHandler = null;
            acqThread = null;
        }

        // Blocks the calling thread for one second on every call, even when there was no task to
        // stop; an interruption just ends the wait early.
        try {
            Thread.sleep(1000);
        }
        catch (InterruptedException e) {
        }
    }


    /**
     * internalCall is true when the call comes from a panel swipe; only calls with false show the
     * problem popup when the current data is not marked updated.
     */
    protected void updateFields(boolean internalCall) {

        // Nothing to display before data is available
        if(machineData == null) {
            return;
        }


        // Holding dataLock keeps the container's fields from changing under the widgets while one
        // panel is being filled.
        synchronized(dataLock) {

            if(machineData.dataUpdated) {

                final ViewFlipper flipper = findViewById(R.id.viewFlipper);

                // Child order in the flipper decides which refresh runs: 0 main, 1 state tiles, 2
                // front-end rows, 3 filling pattern, whose method does nothing because that view
                // is fed by the model listeners.
                switch(flipper.getDisplayedChild()) {
                    case 0:
                        updateMainPanel();
                        break;
                    case 1:
                        updateRightPanel();
                        break;
                    case 2:
                        updateFrontEndPanel();
                        break;
                    case 3:
                        updateFillingPatternPanel();
                        break;
                    default:
                        Log.d("ERROR", "Unexpected displayed child received !");
                }

                // Checked on every successful refresh, but showUpdateAvailableMsg shows its dialog
                // only once.
                if(machineData.appUpdateAvailable) {
                    showUpdateAvailableMsg();
                }
            }
            else {

                // Do this only for manual update request
                if(!internalCall) {
                    showProblemPopup();
                }
            }
        }
    }

    /**
     * The "" + prefix turns values that may not be Strings into text; mode and fillingMode are
     * joined with no separator, so "A" and "B" show as "AB".
     */
    private void updateMainPanel() {

        // update each field
        current.setText(machineData.current);
        lifetime.setText(machineData.lifetime);
        integralCharge.setText(machineData.tl2IntegralCharge);
        tl2DoseOnFourHours.setText(machineData.tl2DoseFourHours);
        filling.setText(machineData.mode + machineData.fillingMode);
        singleCurrent.setText(machineData.sbCurrent);
        singleLifetime.setText(machineData.sbLifetime);
        avCur.setText(machineData.averageCurrent);
        noBeam.setText(machineData.noBeamTime);
        operatorMsg.setText(machineData.operatorMsg);
        orbitX.setText("Orbit h:" + machineData.orbitRMSh );
        orbitZ.setText("Orbit v:" + machineData.orbitRMSv );
        orbitPkX.setText("Peak h:" + machineData.orbitPeakH);
        orbitPkZ.setText("Peak v:" + machineData.orbitPeakV);
        emittanceX.setText("" + machineData.emitX1);
        emittanceZ.setText("" + machineData.emitZ1);
        qH.setText("" + machineData.qH);
        qV.setText("" + machineData.qV);
        pressure.setText("SR Average pressure:" + machineData.averagePressure);
        hqpsPower.setText(machineData.hqpsPower);
        idPower.setText(machineData.idPower);

        // Update trend
        ((CurrentHistoryView) findViewById(R.id.currentView)).setData(machineData.currentHistory, machineData.currentHistoryOffsets);
    }


    private void updateFillingPatternPanel() {
    }

    /**
     * Both loops run over a fixed 32 entries, so feIDStatesColor and feBMStatesColor must each
     * hold at least 32 colours.
     */
    private void updateFrontEndPanel() {

        // ID
        for(int i=0; i < 32; i++) {
            idButtons[i].setBackgroundColor(machineData.feIDStatesColor[i]);
        }

        // BM
        for(int i=0; i < 32; i++) {
            bmButtons[i].setBackgroundColor(machineData.feBMStatesColor[i]);
        }
    }

    /**
     * Runs over all 50 label indices; rightPanelTangoStateColor must be at least that long.
     */
    private void updateRightPanel() {

        for(int i=0; i < searchLabels.length; i++) {
            rightPanelButtons[i].setBackgroundColor(machineData.rightPanelTangoStateColor[i]);
        }
    }

    /**
     * Lifting a finger on the operator message field opens the full message dialog.
     */
    private void registerEventListeners() {

        EditText message = findViewById(R.id.operatorMessageEditText);
        message.setOnTouchListener((v, motionEvent) -> {

            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                showOperatorMsg();
            }
            // Returning true consumes every touch, so the field's own touch handling does not run
            // and it acts as a tap target rather than an editor.
            return true;
        });
    }

    /**
     * Every touch goes to the gesture detector before any child view; an event the detector
     * reports as handled, such as a fling it acted on, is not passed on to the views.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        boolean result = motionDetector.onTouchEvent(ev);
        return (!result) ? super.dispatchTouchEvent(ev) : result;
    }

    /**
     * Touches no view consumed also feed the detector, so a swipe over blank space still switches
     * panels.
     */
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {

        boolean result = motionDetector.onTouchEvent(motionEvent);
        return (!result) ? super.onTouchEvent(motionEvent) : result;
    }

    /**
     * Turns horizontal flings into panel changes and refreshes the newly shown panel at once
     * instead of waiting for the next acquisition update.
     */
    class MainViewGestureListener extends GestureDetector.SimpleOnGestureListener {


        @Override
        public boolean onFling(MotionEvent motionEvent1, MotionEvent motionEvent2, float velocityX, float velocityY) {

            final ViewFlipper flipper = findViewById(R.id.viewFlipper);
            float absVelX = Math.abs(velocityX);

            // Ignore flings below the velocity threshold
            if(absVelX < 250) {
                return false;
            }

            // Take into account horizontal fling only
            if(absVelX > Math.abs(velocityY)) {
                if (velocityX > 0){
                    flipper.setInAnimation(MainActivity.this, R.anim.in_from_left);
                    flipper.setOutAnimation(MainActivity.this, R.anim.out_to_right);
                    flipper.showPrevious();
                }
                else {
                    flipper.setInAnimation(MainActivity.this, R.anim.in_from_right);
                    flipper.setOutAnimation(MainActivity.this, R.anim.out_to_left);
                    flipper.showNext();
                }

                // true marks this as an internal refresh, so a swipe never raises the problem
                // popup.
                updateFields(true);
                return true;
            }

            return false;
        }
    }
}
