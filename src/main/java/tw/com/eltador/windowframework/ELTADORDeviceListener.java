package tw.com.eltador.windowframework;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Every callback has an empty body, so a subclass overrides only the events it needs and the rest
 * are ignored.
 */
public class ELTADORDeviceListener {

    /**
     * The link or initialisation state changed; Eltador_Init_Done means the robot can be controlled.
     */
    public void deviceStateUpdate(WindowEltador device, WindowEltador.Eltador_State state)
    {

    }

    /**
     * New data arrived; the device's is*Update() methods tell which. WindowEltador passes a null map.
     */
    public void didReceiveData(WindowEltador device, ConcurrentHashMap<String, Object> dataMap, int sn)
    {

    }

    public void showJobFinished()
    {

    }

    public void showJobStop()
    {

    }

    public void showPowerCableDisconnect()
    {

    }
}
