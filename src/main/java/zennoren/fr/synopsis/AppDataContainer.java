/*
 * Holds one snapshot of every value the display shows, so that all of them can be read together.
 * Both constructors run init first, which puts every field at a known default. The copy
 * constructor then overwrites those defaults with the source's values. Strings and scalars are
 * copied as references or values, while every array is rebuilt element by element, so changing the
 * source's arrays later does not alter the copy.
 */
package zennoren.fr.synopsis;

/**
 * Container with copy constructor containing all data to be displayed in a synchronized fashion
 */
public class AppDataContainer {
    protected  boolean dataUpdated;
    protected UpdateProblemID updateProblemId;
    protected String lastUpdate;
    protected String infoDate;
    protected String dataUnavailableDiagnostic;
    protected String current;
    protected String lifetime;
    protected String tl2IntegralCharge;
    protected String tl2DoseFourHours;
    /**
     * The only numeric reading held as a number rather than text. It defaults to 0 instead of
     * "NaN".
     */
    protected float tl2ChargeValueMicroCoulomb;
    protected String fillingMode;
    protected String mode;
    protected String sbCurrent;
    protected String sbLifetime;
    protected String operatorMsg;
    protected String averageCurrent;
    protected String noBeamTime;
    protected String orbitRMSv;
    protected String orbitRMSh;
    protected String orbitPeakH;
    protected String orbitPeakV;
    protected String emitX1;
    protected String emitZ1;
    protected String qH;
    protected String qV;
    protected String averagePressure;
    protected String hqpsPower;
    protected String idPower;
    protected boolean appUpdateAvailable;

    /**
     * Null after init, but never null after copying a non-null source, because a null source array
     * becomes a zero-length array.
     */
    protected float[]  currentHistory;
    protected long[]   currentHistoryOffsets;
    /**
     * Holds 32 entries each, filled with grey by init.
     */
    protected int[]    feIDStatesColor;
    protected int[]    feBMStatesColor;

    /**
     * Both arrays are sized to MainActivity.searchLabels.length, so they hold one slot per search
     * label.
     */
    protected int[] rightPanelTangoStateColor;
    protected String[] rightPanelHistory;

    public AppDataContainer() {
        init();
    }

    /**
     * With a null ref the result is just the init defaults. Otherwise every field is taken from
     * ref, so the two instances can then be updated independently.
     */
    public AppDataContainer(AppDataContainer ref) {
        init();
        if (ref != null) {
            this.dataUpdated = ref.dataUpdated;
            this.updateProblemId = ref.updateProblemId;
            this.lastUpdate = ref.lastUpdate;
            this.infoDate = ref.infoDate;
            this.dataUnavailableDiagnostic = ref.dataUnavailableDiagnostic;
            this.current = ref.current;
            this.lifetime = ref.lifetime;
            this.tl2IntegralCharge = ref.tl2IntegralCharge;
            this.tl2DoseFourHours = ref.tl2DoseFourHours;
            this.tl2ChargeValueMicroCoulomb = ref.tl2ChargeValueMicroCoulomb;
            this.fillingMode = ref.fillingMode;
            this.mode = ref.mode;
            this.sbCurrent = ref.sbCurrent;
            this.sbLifetime = ref.sbLifetime;
            this.operatorMsg = ref.operatorMsg;
            this.averageCurrent = ref.averageCurrent;
            this.noBeamTime = ref.noBeamTime;
            this.orbitRMSv = ref.orbitRMSv;
            this.orbitRMSh = ref.orbitRMSh;
            this.orbitPeakH = ref.orbitPeakH;
            this.orbitPeakV = ref.orbitPeakV;
            this.emitX1 = ref.emitX1;
            this.emitZ1 = ref.emitZ1;
            this.qH = ref.qH;
            this.qV = ref.qV;
            this.averagePressure = ref.averagePressure;
            this.hqpsPower = ref.hqpsPower;
            this.idPower = ref.idPower;
            this.appUpdateAvailable = ref.appUpdateAvailable;
            // The element-by-element copy gives the new instance its own array. A null source
            // yields new float[0], so code reading a copied instance can take length without a
            // null check.
            if(ref.currentHistory!=null) {
                this.currentHistory = new float[ref.currentHistory.length];
                for (int i = 0; i < this.currentHistory.length; i++) {
                    this.currentHistory[i] = ref.currentHistory[i];
                }
            } else
                this.currentHistory = new float[0];
            if(ref.currentHistoryOffsets!=null) {
                this.currentHistoryOffsets = new long[ref.currentHistoryOffsets.length];
                for (int i = 0; i < this.currentHistoryOffsets.length; i++) {
                    this.currentHistoryOffsets[i] = ref.currentHistoryOffsets[i];
                }
            } else
                this.currentHistoryOffsets = new long[0];
            // Unlike the history arrays, these four are copied without a null check. This relies
            // on ref's arrays being non-null, as init always leaves them.
            this.feIDStatesColor = new int[ref.feIDStatesColor.length];
            for (int i = 0; i < this.feIDStatesColor.length; i++) {
                this.feIDStatesColor[i] = ref.feIDStatesColor[i];
            }
            this.feBMStatesColor = new int[ref.feBMStatesColor.length];
            for (int i = 0; i < this.feBMStatesColor.length; i++) {
                this.feBMStatesColor[i] = ref.feBMStatesColor[i];
            }
            this.rightPanelTangoStateColor = new int[ref.rightPanelTangoStateColor.length];
            for (int i = 0; i < this.rightPanelTangoStateColor.length; i++) {
                this.rightPanelTangoStateColor[i] = ref.rightPanelTangoStateColor[i];
            }
            // Only the array is new. The String elements are shared with ref, which is harmless
            // because String is immutable.
            this.rightPanelHistory = new String[ref.rightPanelHistory.length];
            for (int i = 0; i < this.rightPanelHistory.length; i++) {
                this.rightPanelHistory[i] = ref.rightPanelHistory[i];
            }

        }
    }

    /**
     * Called before any copying so that a null ref, or a field the copy skips, still ends up at a
     * defined default. It allocates fresh arrays each time.
     */
    private void init() {
        dataUpdated = false;
        updateProblemId = UpdateProblemID.ALL_OK;
        lastUpdate = null;
        infoDate = null;
        dataUnavailableDiagnostic = null;
        // Unknown readings are the text "NaN" rather than null, so they can be displayed directly.
        // Dates, modes and the operator message stay null instead.
        current = "NaN";
        lifetime = "NaN";
        tl2IntegralCharge = "NaN";
        tl2DoseFourHours = "NaN";
        tl2ChargeValueMicroCoulomb = 0;
        fillingMode = null;
        mode = null;
        sbCurrent = "NaN";
        sbLifetime = "NaN";
        operatorMsg = null;
        averageCurrent = "NaN";
        noBeamTime = "NaN";
        orbitRMSv = "NaN";
        orbitRMSh = "NaN";
        orbitPeakH = "NaN";
        orbitPeakV = "NaN";
        emitX1 = "NaN";
        emitZ1 = "NaN";
        qH = "NaN";
        qV = "NaN";
        averagePressure = "NaN";
        hqpsPower = "NaN";
        idPower = "NaN";
        appUpdateAvailable = false;
        currentHistory = null;
        currentHistoryOffsets = null;
        feIDStatesColor = new int[32];
        feBMStatesColor = new int[32];
        this.rightPanelTangoStateColor = new int[MainActivity.searchLabels.length];
        this.rightPanelHistory = new String[MainActivity.searchLabels.length];
        // default grey (0xFF9B9B9B) until a state is known
        for (int i =0 ; i<this.rightPanelTangoStateColor.length ; i++)
            this.rightPanelTangoStateColor[i] = 0xFF9B9B9B;
        // The bound 32 must match the sizes allocated just above. Changing one size without the
        // other would either leave entries at 0 or throw ArrayIndexOutOfBoundsException.
        for (int i =0 ; i<32 ; i++) {
            this.feIDStatesColor[i]=0xFF9B9B9B;
            this.feBMStatesColor[i]=0xFF9B9B9B;
        }
    }
}
