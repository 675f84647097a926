package zennoren.fr.synopsis;

/**
 * One filling pattern: 993 current values and three cd strings. The references are final, but the
 * array contents can still be changed.
 */
class FillingPatternData {

    public final float[] currents;
    public final String[] cd;

    FillingPatternData() {
        currents = new float[FillingPatternView.BUCKETS_NBR + 1];
        cd = new String[3]; }

}
