/*
 * Records, for one deferred component install request, the PlayStoreDeferredComponentManager, the
 * module name and the request id as public final fields set once by the constructor.
 */
package app.deferred.listeners;

import com.google.android.play.core.tasks.OnSuccessListener;

import io.flutter.embedding.engine.deferredcomponents.PlayStoreDeferredComponentManager;

/**
 * Listener for a successful deferred component install.
 */
public final class DeferredInstallSuccessListener implements OnSuccessListener {
  public final PlayStoreDeferredComponentManager manager;
  public final String moduleName;
  public final int requestId;

  /**
   * Takes moduleName before requestId, the reverse of the failure listener's constructor.
   */
  public DeferredInstallSuccessListener( PlayStoreDeferredComponentManager manager,
                                         String moduleName,
                                         int requestId ) {
    this.manager = manager;
    this.moduleName = moduleName;
    this.requestId = requestId;
  }//DeferredInstallSuccessListener
}//end class DeferredInstallSuccessListener
