package zennoren.fr.synopsis;

/**
 * One filling pattern: 993 current values and three info strings. The references are final, but the
 * array contents can still be changed.
 */
class FillingPatternData {

    public final float[] currents;
    public final String[] info;

    FillingPatternData() {
        currents = new float[FillingPatternView.BUCKETS_NBR + 1];
        info = new String[3]; }

}
