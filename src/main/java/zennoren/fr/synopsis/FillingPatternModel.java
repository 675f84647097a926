/*
 * Holds the current filling pattern and pushes it to every registered listener each time setData
 * replaces it. Listeners are called synchronously inside the lock, on the caller's thread.
 */
package zennoren.fr.synopsis;

import java.util.ArrayList;

public class FillingPatternModel {

    private final ArrayList<FillingPatternListener> listeners;
    private final Object lock = new Object();
    private FillingPatternData fda;

    public FillingPatternModel() {
        listeners = new ArrayList<FillingPatternListener>();
        fda = new FillingPatternData();
    }

    public void addListener(FillingPatternListener fpl) {
        listeners.add(fpl);
    }

    private void triggerDataChanged() {
        for (FillingPatternListener fpl : listeners) {
            fpl.dataChanged(fda.currents, fda.info);
        }
    }

    public void setData(FillingPatternData fda) {
        synchronized (lock) {
            this.fda = fda;
            triggerDataChanged();
        }

    }

}
