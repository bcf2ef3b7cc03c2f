/*
 * Callback contract that hands over a Callable through notifyOfThreadComplete.
 */
package pt.ano.dss.esig;

import java.util.concurrent.Callable;

public interface CustomThreadListener {
    void notifyOfThreadComplete(Callable callable);
}
