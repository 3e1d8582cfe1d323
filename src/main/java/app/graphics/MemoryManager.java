package app.graphics;

import app.server.SessionManager;

import android.util.Log;

import java.util.ArrayList;

/**
 * Memory Manager Class
 * 
 */
public class MemoryManager
{
    /**
     * Objects that can give memory back
     * 
     */
    public interface Reclaimable
    {
        /**
         * Recycle callback
         */
        void recycle();

        /**
         * Free Memory Callback
         * @param bytesNeeded number of bytes still needed
         * @return number of bytes freed
         */
        long free(long bytesNeeded);

    }

    /** Instance */
    private static MemoryManager instance;
    
    /**
     * Set The Instance
     */
    public static void initialize()
    {
        instance = new MemoryManager();
    }
   
    /**
     * Gets The Instance
     */
    public static MemoryManager getInstance()
    {
        return instance;
    }

    private ArrayList<Reclaimable> recyclers;
    private long usedMemory;
    private long availableMemory;
    private long maxBudget;
    private byte[] reserve;

    /**
     * Constructor
     */
    public MemoryManager()
    {
    	this.recyclers = new ArrayList<>();
        // The budget keeps 8 MiB of the heap limit in reserve. For example, a 256 MiB limit gives
        // a 248 MiB budget.
        this.maxBudget = Runtime.getRuntime().maxMemory() - 8 * 1024 * 1024;  // Leave at least 8 MByte free
        this.usedMemory = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();	        
    	// This snapshot is taken once at construction and never updated, so getLimit and
    	// getAvailableMemory use the value from startup.
    	this.availableMemory = maxBudget - usedMemory;
    	this.reserve = null;
    }

    /**
     * Register callback
     */
    public void register(Reclaimable obj)
    {
    	this.recyclers.add(obj);
    }

    /**
    * Asks the registered objects to free memory if less than the
    * requested amount is free.
    * 
    * @param memoryNeeded				The number of bytes required.
    */
    public synchronized void reclaimMemory(long memoryNeeded)
    {
        // Asks for 10% more than requested. For example, 1000 bytes needed becomes a target of
        // 1100.
        long targetMemoryFreed = memoryNeeded * 110 / 100;  // try to free 10% more

        if (getFreeMemory()<targetMemoryFreed)
        {
            // Each object is asked in registration order for whatever is still missing. Iteration
            // stops as soon as the target is met.
            for(Reclaimable obj : this.recyclers)
            {
                targetMemoryFreed -= obj.free(targetMemoryFreed);
                if (targetMemoryFreed <= 0)
                {
                    return;
                }
            }

            // The registered objects could not free enough, pass on the rest
            SessionManager.getInstance().onTimeChanged(targetMemoryFreed);
        }
    }

    /**
     * Gets a free value 
     * @return free value
     */
    public synchronized long getFreeMemory()
    {
        // Free space inside the budget, which includes the heap not yet grown. It can go negative
        // once the heap exceeds the budget.
        return this.maxBudget - Runtime.getRuntime().totalMemory() + Runtime.getRuntime().freeMemory();
    }

    public int getLimit(float percentage, int ceiling)
    {
        // For example, 100 MB available with 0.25 gives 25 MB, capped by the ceiling. The cast
        // overflows if the product exceeds the int range.
        int limit = (int) (availableMemory * percentage);
        return Math.min(limit, ceiling);
    }

    /**
     * Gets the memory available when this manager was created
     * @return available memory size
     */
    public long getAvailableMemory()
    {
    	return this.availableMemory;
    }

    /**
     * Re-Cycle all Reclaimable objects 
     */
    public synchronized void recycleAll()
  	{
        Log.d("MemoryManager","recycle Objects ");
    	for(Reclaimable obj : recyclers)
    	{
           obj.recycle();
    	}
        SessionManager.getInstance().refreshAll();
        
        // Hint at GC
        System.gc();
  	}

    /**
     * Unregister object (Stop Reclaiming)
     */
 	public void unregister(Reclaimable obj)
  	{
    	this.recyclers.remove(obj);
  	}

 
}
