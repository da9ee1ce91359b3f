package fi.selbenix.richiekit;

/**
 * A holder whose value can be changed, e.g. from inside an anonymous class.
 */
public class Mutable<T>
{
    private T mObject;

    public Mutable(T object)
    {
        mObject = object;
    }

    public T getObject()
    {
        return mObject;
    }

    public void setObject(T object)
    {
        mObject = object;
    }
}
