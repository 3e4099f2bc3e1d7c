/*
 * Records, for one deferred component install request, the PlayStoreDeferredComponentManager, the
 * request id and the module name as public final fields set once by the constructor.
 */
package app.deferred.listeners;

import com.google.android.play.core.tasks.OnFailureListener;

import io.flutter.embedding.engine.deferredcomponents.PlayStoreDeferredComponentManager;

/**
 * Listener for a failed deferred component install.
 */
public final class DeferredInstallFailureListener implements OnFailureListener {
  public final PlayStoreDeferredComponentManager manager;
  public final int requestId;
  public final String moduleName;

  /**
   * Takes requestId before moduleName, the reverse of the success listener's constructor.
   */
  public DeferredInstallFailureListener( PlayStoreDeferredComponentManager manager,
                                         int requestId,
                                         String moduleName ) {
    this.manager = manager;
    this.requestId = requestId;
    this.moduleName = moduleName;
  }//end DeferredInstallFailureListener
}//end class DeferredInstallFailureListener
