/*
 * Shares device orientation and location with listeners registered per capture mode, starting a
 * sensor or location source when the first listener of a mode arrives and stopping it when the
 * last one leaves. Orientation comes from the rotation vector sensor and becomes active only once
 * two readings in a row agree within 15 degrees. Location comes from the fused location client
 * through a GoogleApiClient connection: onConnected seeds it with a recent last fix and then
 * requests periodic updates. A simulated location can replace the real source until resume is
 * called. Each state change goes through setLocationState or setOrientationState, which tell only
 * the listeners of the affected modes.
 */
package app.sensor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Date;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

/**
 * Sensor Tracker Class
 * 
 * Orientation order is: {orientation[0] of azimuth,orientation[1] of pitch,  orientation[2] of roll}
 * 
 * Capture modes: 0 and 1 use the orientation sensor, 2 uses the location.
 * States: 0 idle, 1 waiting, 2 active.
 *
 */
public class SensorTracker implements SensorEventListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
   
    /** Sensor tracker instance */
	private static SensorTracker instance;
	 
 	/**
 	 * One list per capture mode, indexed 0 to 2. The mode checks in addListener and removeListener
 	 * keep other indexes out.
 	 */
 	@SuppressWarnings("unchecked")
    private ArrayList<GestureListener>[] listeners;
 	/**
 	 * Kept equal to the size of the matching list: it is incremented in addListener and
 	 * decremented only when remove succeeds.
 	 */
 	private int[] listenerCounts;
 	private int locationState;
 	private int orientationState;
 	private Location location;
 	private boolean active;
 	private boolean sensorsRegistered;
 	private boolean simulated;
 	
 	private SensorManager sensorManager;
 	private Sensor rotationSensor;

 	private FusedLocationProviderClient locationClient;
 	private LocationManager locationManager;
 	private LocationRequest locationRequest;
 	private boolean locationUpdatesActive;

 	/**
 	 * Working buffers reused on every sensor event. referenceOrientation holds the last
 	 * orientation sent to listeners, as azimuth, pitch and roll in radians.
 	 */
 	private float[] rotationMatrix = new float[16];
 	private float[] remappedMatrix = new float[16];
 	private float[] referenceOrientation = new float[3];
 	private float[] orientation = new float[3];
 	/**
 	 * Set on each start so that the first reading, compared against stale reference values, cannot
 	 * turn the state to active.
 	 */
 	private boolean ignoreNext;

    private GoogleApiClient apiClient;
    
   	/**
	 * Private constructor 
  	 */
    private SensorTracker(Context context)
	{
		if (context == null)
		{
			throw new NullPointerException("Sensor Manager - Context is null");
	  	}

		this.simulated = false;
		this.location = null;
		this.locationState = 0;
		this.orientationState = 0;
		
		this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		this.sensorsRegistered = false;
		this.active = false;
		// Generic arrays cannot be created directly, so a raw array is cast; the unchecked warning
		// is suppressed on the field.
		this.listeners = (ArrayList<GestureListener>[])new ArrayList[3];
		this.listenerCounts = new int[3];
		
		for (int i=0;i<3;i++)
		{
			this.listenerCounts[i]=0;
			this.listeners[i] = new ArrayList<>();
		}
	    this.apiClient = null;
	    this.locationUpdatesActive = false;
	}

    /**
     * Each location batch is reduced to its most recent fix before it reaches the shared handling
     * in onLocationReceived.
     */
    private LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult)
        {
			onLocationReceived(locationResult.getLastLocation());
        }
    };

	/**
	 * Notifies a newly registered listener of the current state
	 */
	private void notifyListener(GestureListener listener, int mode)
	{
		// Mode 2 is location; modes 0 and 1 both receive orientation. The listener always gets the
		// current state, and values only when that state is active.
		if (mode == 2)
		{
		    listener.onLocationStateChanged(this, this.locationState);
		    if (this.locationState == 2)
		    {
		    	if (this.location != null)
		    	{
		    		listener.onLocationChanged(this,location.getLongitude(),location.getLatitude(),location.getAltitude());
		    	}
		    }
		}
		else
		{
		    listener.onOrientationStateChanged(this, this.orientationState);
		    if (this.orientationState == 2)
		    {
		    	listener.onOrientationChanged(this,referenceOrientation[0],referenceOrientation[1],referenceOrientation[2]);
		    }
		}
	}

    /**
     * Called when mode 1 is added while mode 0 is active; currently empty
     */
    private void startGpsUpdates()
    {
    }

    /**
     * Called when mode 1 is released while mode 0 is still active; currently empty
     */
    private void stopGpsUpdates()
    {
    }

    /**
     * Notifies all registered location listeners of a location event
     */
    private void notifyLocationListeners()
    {
        // Sends values only while active and with a location present. setSimulatedLocation depends
        // on this, since it sets the state before creating the location.
        if (this.location!=null && this.locationState== 2 && this.listenerCounts[2]>0)
        {
            for (GestureListener listener : this.listeners[2])
            {
                listener.onLocationChanged(this,this.location.getLongitude(),this.location.getLatitude(),this.location.getAltitude());
            }
        }
    }

    private void onLocationReceived(Location loc)
    {
        // While simulated, real fixes are dropped so they cannot overwrite the simulated position.
        if (simulated)
        {
            return;
        }
        // The first real fix moves the state from waiting to active. In the idle state the fix is
        // ignored and location is left unchanged.
        if (this.locationState == 1)
        {
            setLocationState(2);
        }
        if (this.locationState == 2)
        {
            this.location = loc;
            notifyLocationListeners();
        }
    }

    /**
     * Notifies all registered rotation listeners of a rotation event
     */
    private void notifyOrientationListeners()
    {
        // Only modes 0 and 1 take orientation; mode 2 listeners are skipped.
        for (int i=0;i<2;i++)
        {
            if (this.listenerCounts[i]>0)
            {
                for (GestureListener listener : this.listeners[i])
                {
                    listener.onOrientationChanged(this, this.referenceOrientation[0], this.referenceOrientation[1], this.referenceOrientation[2]);
                }
            }
        }
    }

    /**
     * Activates a capture mode and updates state & state of listeners
     */
    private void activateMode(int captureMode,Context context)
    {
        // Add services only if this is the first listener added
        if (this.listeners[captureMode].size() == 0)
        {
            // activateMode runs before the listener is added to its list, so size 0 means this is
            // the first listener of that mode.
            switch (captureMode)
            {
                case 2:
                    startTracking(context);
                    active = true;
                    break;
                case 1:
                    // With mode 0 already running, the orientation sensor is registered, so mode 1
                    // only calls startGpsUpdates.
                    if (hasListeners(0))
                    {
                        startGpsUpdates();
                        break;
                    }
                    startOrientation();
                    break;
                case 0:
                    startOrientation();
                    break;
            }
        }
    }
 
	/**
	 * Sets Location State
	 * It notifies listener 
	 * @param state the state 
	 */
	private void setLocationState(int state)
	{
		// Listeners are notified only on a real change, so repeated calls with the same state are
		// silent.
		if (this.locationState !=  state)
		{
			this.locationState = state;
			if (this.listenerCounts[2]>0)
			{
				for (GestureListener listener :this.listeners[2])
				{
					listener.onLocationStateChanged(this,this.locationState);
				}
			}
		}
	}

	/**
	 * Sets Orientation State
	 * It notifies listener 
	 * @param state the state 
	 */
	private void setOrientationState(int state)
	{
		if (this.orientationState !=  state)
		{
			this.orientationState = state;
			// Both orientation modes share one state, so listeners of mode 0 and mode 1 all hear
			// each change.
			for (int mode=0;mode<2;mode++)
			{
				if (this.listenerCounts[mode]>0)
				{
					for (GestureListener listener : this.listeners[mode] )
					{
						listener.onOrientationStateChanged(this,state);
					}
				}
			}
		}
	}
	
    /**
     * Release a Capture Mode [called when a listener is removed]
     */
    private void releaseMode(int captureMode)
    {
        // Called after the listener was removed, so size 0 means the last listener of that mode is
        // gone.
        if (this.listeners[captureMode].size() == 0)
        {
            switch (captureMode)
            {
            	case 2:
            		stopLocation();
                    break;
                case 1:
                    // Mode 0 still needs the sensor, so only stopGpsUpdates is called and the
                    // orientation sensor stays registered.
                    if (hasListeners(0))
                    {
                        stopGpsUpdates();
                        break;
                    }
                    stopOrientation();
                    break;
                case 0:
                    // The sensor is shared with mode 1, so it is stopped only when neither
                    // orientation mode has listeners.
                    if (!hasListeners(1)) {
                        stopOrientation();
                    }
                    break;
            }
        }
    }
     

 	/**
 	 * Stops tracking location
 	 */
 	private void stopLocationTracking()
	{
        if (this.apiClient!=null)
        {
            // Updates are removed before the disconnect, so the callback is unregistered while the
            // client is still connected.
            setLocationUpdates(false);
            this.apiClient.disconnect();
        }
	}

	/**
	 * Stops location tracking.
	 * It notifies all listeners
	 */
    private void stopLocation()
    {
        if (this.active)
        {
        	setLocationState(0);
            // While simulated, real tracking was either never started or was already stopped by
            // setSimulatedLocation.
            if (!this.simulated)
            {
            	stopLocationTracking();
            }
            this.active = false;
        }
    }
   
	/**
	 * Stops orientation updates
	 * It notifies all listeners
	 */
    private void stopOrientation()
    {
    	if (this.sensorsRegistered)
    	{
    		// sensorsRegistered can be true with no rotation sensor on the device. The state is
    		// still reset to idle, so a later startOrientation starts again.
    		if (this.sensorManager != null && this.rotationSensor != null)
    		{
    			this.sensorManager.unregisterListener(this);
    			this.rotationSensor = null;
    		}
    		this.setOrientationState(0);
    		this.sensorsRegistered = false;
    	}
    }
        
    
    /**
     * Requests location updates
     * It notifies all listeners
     */
    private void startLocation(Context context)
    {
        // Wait until the first location arrives
    	setLocationState(1);

        // And connect to the location service
        if (createApiClient(context))
        {
            // Connecting leads to onConnected, which fetches the last location and then turns on
            // periodic updates.
            apiClient.connect();
        }
    }

	/**
	 * Start tracking a Location
	 */
	private void startTracking(Context context)
	{
		if (!this.active)
		{
			// The simulated location already exists, so the state goes straight to active without
			// connecting.
			if (this.simulated)
			{
		        // A simulated location is already set
				setLocationState(2);
			}
			else
			{
				startLocation(context);
			}
	        this.active = true;
		}
	}
	

    /**
     * Starts orientation updates from the rotation vector sensor
     */
    private void startOrientation()
    {
        if (!this.sensorsRegistered)
        {
        	setOrientationState(1);
        	// Orientation goes to waiting before registration. onSensorChanged then needs one
        	// ignored reading plus one stable pair before it becomes active.
        	this.ignoreNext = true;
        	this.rotationSensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            if (this.rotationSensor!=null)
            {
            	this.sensorManager.registerListener(this, this.rotationSensor, SensorManager.SENSOR_DELAY_FASTEST);
            }
            // Set even without a rotation sensor, so repeated starts do nothing and the state
            // stays waiting.
            this.sensorsRegistered = true;
        }
    }
    
    /**
     * Gets the SensorTracker Instance
     */
    public static SensorTracker getInstance()
    {
    	return instance;
    }
    
    /**
	 * Creates the instance if there is none yet
	 */
	public static void initialize(Context context)
	{
		// The first context wins; later calls keep the existing instance.
		if (instance == null)
		{
			instance = new SensorTracker(context);
		}
	}
	 
   	/**
	 * @return true if modus has a active listener
	 */
	private boolean hasListeners(int mode)
	{
		return (this.listeners[mode].size() > 0);
	}

	/**
	 * Activate/Deactivate Location Updates
	 */
	@SuppressLint("MissingPermission")
	private synchronized void setLocationUpdates(boolean active)
	{
		// Tracks whether updates are requested, so that turning them on twice or off twice calls
		// the client only once.
		if (active != this.locationUpdatesActive)
		{
			this.locationUpdatesActive = active;
			if (active)
			{
                // The main looper delivers locationCallback on the UI thread.
                locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
			}
			else
			{
				locationClient.removeLocationUpdates(locationCallback);
			}
		}
	}
	
	/**
	 * Create Api Client
	 * @return true if the client exists
	 */
	private boolean createApiClient(Context context)
	{
		if (this.apiClient == null)
		{
			try
			{
				// The client, request and fused client are built once and reused for every later
				// start.
				this.apiClient = new GoogleApiClient.Builder(context)
						 .addApi(LocationServices.API)
						 .addConnectionCallbacks(this)
						 .addOnConnectionFailedListener(this)
						 .build();

                // Updates are requested every 2000 ms and accepted as often as every 1000 ms.
                this.locationRequest = LocationRequest.create();
                this.locationRequest.setInterval(2000L);
                this.locationRequest.setFastestInterval(1000L);
                this.locationRequest.setPriority(100);

                this.locationClient = LocationServices.getFusedLocationProviderClient(context);
			}
			catch (Exception ex)
			{
				// A failed build leaves apiClient null, so the method returns false and
				// startLocation does not connect; the state stays waiting.
				this.apiClient = null;
			}
		}
		return this.apiClient!=null;
	}
	

	/**
	 * Removes a Listener of the given detectionMode
	 */
	public void removeListener(GestureListener callback, int detectionMode)
	{
		if (detectionMode < 0 || detectionMode > 2)
		{
			throw new InvalidParameterException("Sensor Manager removeSensorListener - invalid value for captureMode:"+detectionMode);
		}
		// The count and the release happen only when the listener was registered, so removing an
		// unknown listener changes nothing.
		if (this.listeners[detectionMode].remove(callback))
		{
			this.listenerCounts[detectionMode]--;
	        releaseMode(detectionMode);
		}
	}

	/**
	 * Sets simulated location
	 */
	public void setSimulatedLocation(double longitude, double latitude, double altitude)
	{
		if (!this.simulated)
		{
			this.simulated = true;
			// Real tracking is stopped when it is running, but active stays true, so resume can
			// restart it later.
			if (this.active)
			{
				stopLocationTracking();
			}
			// Only on the first simulated call; later calls just move the existing Location and
			// notify.
			setLocationState(2);
			this.location = new Location("Simulated");
		}
		this.location.setLongitude(longitude);
		this.location.setLatitude(latitude);
		this.location.setAltitude(altitude);
		this.location.setTime(new Date().getTime());
		notifyLocationListeners();
	}

	/**
	 * Called when the location provider is disconnected
	 */
	@Override
	public void onConnectionSuspended(int cause)
	{
		// A lost connection drops an active state back to waiting, unless tracking is idle.
		if (this.locationState != 0)
		{
			setLocationState(1);
		}
		setLocationUpdates(false);
	}

	/**
	 * Called when the location provider is ready for use
	 */
	@Override
	@SuppressLint("MissingPermission")
	public void onConnected(Bundle bundle)
	{
		// When tracking was stopped before the connection finished, no location is requested.
		if (this.locationState != 0)
		{
			locationClient.getLastLocation()
					.addOnSuccessListener(new OnSuccessListener<Location>()
					{
						@Override
						public void onSuccess(Location location)
						{
							if (location != null)
							{
								Date currentDate = new Date();
								long lastTimeMillis = currentDate.getTime() - location.getTime();

								// Only a last fix younger than five minutes (300000 ms) is used.
								// For example, a fix from two minutes ago is delivered, and one
								// from ten minutes ago is skipped.
								if (lastTimeMillis < 5 * 60 * 1000)
								{
									onLocationReceived(location);
								}
							}
							// Periodic updates start whether or not a usable last fix existed.
							setLocationUpdates(true);
						}
					});
		}
	}
	
	/**
     * Adds a Gesture Listener
	 * @param context in order to add provider at first time
     */
    public void addListener(GestureListener callback, int captureMode,Context context)
    {
		if (captureMode < 0 || captureMode > 2)
		{
			throw new InvalidParameterException("Sensor Manager addSensorListener - invalid value for captureMode:"+captureMode);
		}
		// notifyListener runs before the listener is added, so it gets the current state once, and
		// not also the state changes made by activateMode.
		activateMode(captureMode,context);
		notifyListener(callback, captureMode);
		this.listenerCounts[captureMode]++;
		listeners[captureMode].add(callback);
    }

	public boolean isPlayServicesAvailable(Context context)
	{
		int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
		// Status 0 is success; a problem the user can resolve also counts as available.
		return status == 0 || GoogleApiAvailability.getInstance().isUserResolvableError(status);
	}

	/**
	 * Called when the location provider is not ready
	 */
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult)
	{
	}

	public void resume(Context context)
	{
		// Only a simulated session needs work. If a location listener is active, real tracking
		// restarts in the waiting state.
		if (this.simulated)
		{
			this.simulated = false;
			if (this.active)
			{
				setLocationState(1);
				startLocation(context);
			}
		}
    }
    
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}

	@Override
	public void onSensorChanged(SensorEvent event)
	{ 
		if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR)
		{
			// Readings that arrive after orientation was stopped are ignored.
			if (this.orientationState == 0)
			{
				// Orientation tracking is idle
				return;
			}
			
			SensorManager.getRotationMatrixFromVector(this.rotationMatrix, event.values);
		    // The remap takes X as X and Z as Y before getOrientation, so the angles are measured
		    // in the remapped frame.
		    SensorManager.remapCoordinateSystem(this.rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, this.remappedMatrix);
		    
		    if (this.orientationState == 1)
		    {
		    	// Waiting state: the new reading is compared with the previous one, which is held
		    	// in referenceOrientation.
		    	SensorManager.getOrientation(this.remappedMatrix, this.orientation);
		    	
		    	// check if levelled enough to start
		    	float sumDelta = Math.abs(this.orientation[0]-this.referenceOrientation[0]) + 
		    			         Math.abs(this.orientation[1]-this.referenceOrientation[1]) +
		    			         Math.abs(this.orientation[2]-this.referenceOrientation[2]);
		    	
	    		// Get ready for next run
		    	System.arraycopy(this.orientation,0,this.referenceOrientation,0,3);
		    	// The first reading after a start only seeds the reference for the next
		    	// comparison.
		    	if (this.ignoreNext)
		    	{
		    		this.ignoreNext = false;
		    		return;
		    	}

		         // max 15 degrees error allowed (=0.2617994 rad)
		    	if (sumDelta > 0.2617994f)
		    	{
		    		return;
		    	}
		        // For example, changes of 0.1, 0.05 and 0.05 rad add up to 0.2, which is within
		        // the limit, so orientation becomes active and this reading is sent.
		        setOrientationState(2);
		    }
		    else
		    {
		    	// Once active, each reading is written straight into referenceOrientation and
		    	// sent, with no stability check.
		    	SensorManager.getOrientation(this.remappedMatrix, this.referenceOrientation);
			}
		    notifyOrientationListeners();
		}
	}

    /**
     * Checks if GPS or Network are enabled
     * @return if either GPS or NETWORK is enabled
     */
    public boolean isGpsOrNetworkEnabled(Context context)
    {
    	if (this.locationManager == null)
    	{
    		// The LocationManager is looked up on first use and kept for later calls.
    		this.locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
    	}
    	try
		{
            // GPS is checked first. A failure there is logged and falls through to the network
            // check, so the method returns false only when neither provider reports enabled.
            if (this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            {
                return true;
            }
		}
		catch (Exception e)
		{
			Log.e("SensorManager", "Location Manager for GPS unavailable");
		}
        try
		{
            if (this.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
    	    {
    	        return true;
            }
		}
		catch (Exception e)
		{
			Log.e("SensorManager", "Location Manager for Network unavailable");
		}
        return false;
    }
	
    /**
     * Checks if the services are available and shows an error dialog
     * when the problem can be resolved by the user
     */
    public boolean checkPlayServices(Activity activity)
    {
    	if (activity == null)
    	{
    		return false;
    	}
    	int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
    	// Any status other than 0 returns false, whether or not a dialog is shown.
    	if (result != 0)
    	{
    		if (GoogleApiAvailability.getInstance().isUserResolvableError(result))
    		{
    			// The error dialog is created with request code 0 and shown on the given activity.
    			GoogleApiAvailability.getInstance().getErrorDialog(activity, result, 0).show();
    		}
    		return false;
    	}
    	return true;
    }

 	

}
