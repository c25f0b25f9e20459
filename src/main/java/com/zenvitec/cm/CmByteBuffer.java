/*
 * Lends one shared 32 KB byte array to a single borrower at a time. When that array is already
 * lent or cannot be allocated, it hands out a fresh 8 KB array instead. The shared array is
 * dropped on a low-memory warning, deferred until its return if it is lent, and also by onIdle
 * once it has been unused for more than 60 s. initialize must run first, because getBuffer and
 * releaseBuffer lock on the instance.
 */
package com.zenvitec.cm;

public class CmByteBuffer implements ICmAppLowMemory.ILowMemoryListener, CmTaskManager.IOnIdleProcess
{
	private static CmByteBuffer sInstance;
	private static ICmAppLowMemory sAppLowMemory;

	private static final int BUFF_SIZE = 32*1024;
	private static final int BUFF_SIZE_S = 8*1024;
	private static final int FREE_INTERVAL = 60*1000;

	private byte[] mBuffer;
	private boolean mLocked;
	private long mLastAccessed;
	/**
	 * Set when a memory warning arrives while the array is lent; unlock then drops the array
	 * instead of restarting the idle clock.
	 */
	private boolean mToBeReleased;
	
	public static void initialize(ICmAppLowMemory appLowMemory)
	{
		if(sInstance == null) {
			sInstance = new CmByteBuffer();
			sAppLowMemory = appLowMemory;
			sAppLowMemory.addLowMemoryEventListener(sInstance);
			CmTaskManager.getInstance().addOnIdleListener(sInstance);
		}
	}
	
	public static void terminate()
	{
		if(sInstance != null) {
			sInstance.didReceiveMemoryWarning();
			sAppLowMemory.removeLowMemoryEventListener(sInstance);
			CmTaskManager.getInstance().removeOnIdleListener(sInstance);
			sInstance = null;
			sAppLowMemory = null;
		}
	}
	
	@Override public void didReceiveMemoryWarning()
	{
		synchronized(this) {
			if(mLocked) {
				mToBeReleased = true;

			} else {
				mBuffer = null;
			}
			// Zero stops the idle clock, so onIdle ignores the buffer until it is next returned.
			mLastAccessed = 0;
		}
	}
	
	//--------------------------------------------------------------------------------
	// CmTaskManager.IOnIdleProcess
	//--------------------------------------------------------------------------------

	@Override public void onIdle()
	{
		if(mLastAccessed != 0 && mBuffer != null && !mLocked) {
			// Example: returned at t = 1000 ms, the array is freed at the first onIdle after 61000
			// ms.
			if(System.currentTimeMillis() - mLastAccessed > FREE_INTERVAL)
				didReceiveMemoryWarning();
		}
	}

	private byte[] safeAlloc(int size)
	{
		byte[] buff=null;
		try
		{
			buff = new byte[size];
		}
		catch( OutOfMemoryError e)
		{
			// Allocation failure returns null so the caller can fall back.
		}
		catch( Exception e)
		{
			// OutOfMemoryError is handled by the catch above.
			CmLog.error(e);	// without OutOfMemoryError
		}
		return buff;
	}
	private CmByteBuffer()
	{
		mBuffer = null;
		mLocked = false;
		mLastAccessed = 0;
	}
	private byte[] lock()
	{
		if(mLocked) {
			return safeAlloc(BUFF_SIZE_S);
		}
		mLastAccessed = 0;
		// If the 32 KB allocation fails, mBuffer stays null, the caller gets an 8 KB array, the
		// state stays unlocked, and the large allocation is tried again on the next call.
		if(mBuffer == null && (mBuffer = safeAlloc(BUFF_SIZE)) == null) {
			return safeAlloc(BUFF_SIZE_S);
		}
		mLocked = true;
		return mBuffer;
	}
	private void unlock(byte[] buff)
	{
		// Arrays other than mBuffer, such as the small ones, are ignored here and left to the
		// garbage collector.
		if(mLocked && buff != null) {
			if(buff == mBuffer) {
				mLocked = false;
				if(mToBeReleased) {
					mBuffer = null;
				} else {
					mLastAccessed = System.currentTimeMillis();
				}
			}
		}
	}
	public static byte[] getBuffer()
	{
		synchronized(sInstance) {
			return sInstance.lock();
		}
	}
	public static void releaseBuffer(byte[] buff)
	{
		synchronized(sInstance) {
			sInstance.unlock(buff);
		}
	}
}
