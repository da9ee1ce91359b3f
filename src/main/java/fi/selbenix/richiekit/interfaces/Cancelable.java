package fi.selbenix.richiekit.interfaces;

/**
 * Work that can be canceled.
 */
public interface Cancelable
{
    boolean isCanceled();

    void cancel();
}
