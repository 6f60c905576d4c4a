package com.norrivik.mge;

import android.app.Application;

/**
 * @brief   Application class to customize application life cycle
 */
public class MGEApplication extends Application {
    /**
     *  Global application instance
     */
    private static MGEApplication instance;
    /**
     *  Default Uncaught Exception Handler
     */
    private Thread.UncaughtExceptionHandler mPrevDefaultUncaughtExceptionHandler;

    /**
     *  Get Global application instance
     *
     * */
    public static MGEApplication getInstance() {
        return instance;
    }

    /**
     * The instance is set in the constructor rather than in onCreate, so getInstance is non-null
     * as soon as the framework has created the application object.
     */
    public MGEApplication() {
        instance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Intercept uncaught exceptions
         mPrevDefaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
         // The previous handler is read before this one is installed. Reversing the order would
         // store this handler as its own predecessor and lose the original.
         Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
             @Override
             public void uncaughtException(Thread t, Throwable e) {
                 handleUncaughtException(t, e);
             }
         });
    }
    /**
     *  Handle uncaught exception
     *  @param t - thread in which exception caught
     * 	@param e - exception object
     * */
    public void handleUncaughtException(Thread t, Throwable e)
    {
        e.printStackTrace();

        // Chains to the handler that was installed before onCreate. Exits with status 1 only when
        // there was none.
        if( mPrevDefaultUncaughtExceptionHandler != null )
            mPrevDefaultUncaughtExceptionHandler.uncaughtException(t, e);
        else
            System.exit(1);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        MGEJNIHelper.onLowMemory();
    }

    /**
     * Called when the application is stopping.
     */
    @Override
    public void onTerminate(){
        // The native terminate call runs only while the game activity exists and is not destroyed.
        // Android calls onTerminate only in emulated processes.
        if( MGEGameActivity.getInstance() != null && !MGEGameActivity.getInstance().isDestroyed() ){
            MGEJNIHelper.onTerminate();
        }
        super.onTerminate();
    }
}
