/*
 * Publishes this device on the network as a UPnP MediaRenderer through Cling, with AVTransport,
 * RenderingControl and ConnectionManager services. start() puts the friendly name, manufacturer,
 * listener and a stored device UDN into static fields, then starts the service. onCreate starts a
 * background looper whose first job builds the LocalDevice and binds the Cling Android service;
 * the connection callback then adds the device to the registry. Later intents carry an action code
 * that is queued to the same looper, where codes 0 to 5 go with their extras to the listener.
 * onDestroy queues the unbind and the looper shutdown.
 */
package com.bravovio.dlna;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import java.util.UUID;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.fourthline.cling.binding.LocalServiceBinder;
import org.fourthline.cling.binding.annotations.AnnotationLocalServiceBinder;
import org.fourthline.cling.model.DefaultServiceManager;
import org.fourthline.cling.model.ValidationException;
import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.model.meta.DeviceIdentity;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.LocalService;
import org.fourthline.cling.model.meta.ManufacturerDetails;
import org.fourthline.cling.model.types.UDADeviceType;
import org.fourthline.cling.model.types.UDAServiceType;
import org.fourthline.cling.model.types.UDN;
import org.fourthline.cling.support.avtransport.lastchange.AVTransportLastChangeParser;
import org.fourthline.cling.support.connectionmanager.ConnectionManagerService;
import org.fourthline.cling.support.lastchange.LastChange;
import org.fourthline.cling.support.lastchange.LastChangeAwareServiceManager;
import org.fourthline.cling.support.renderingcontrol.lastchange.RenderingControlLastChangeParser;

import com.bravovio.SdkApplication;
import com.bravovio.dlna.settings.SettingsManager;

/**
 * DLNA服务
 */
public class DlnaService extends Service {

  private final static String logTag = DlnaService.class.getCanonicalName();

  /**
   * Static so they outlive a service instance: start() writes them and setupDevice reads them on
   * the looper thread, and localDevice, once built, is reused by every later instance in the
   * process.
   */
  private static String friendlyName;
  private static String manufacturer;
  private static DlnaEventListener listener;
  private static UDN udn;
  private static LocalDevice localDevice;

  private ServiceHandler handler;
  private Looper looper;
  /**
   * Created lazily by onStartCommand, so onBind returns null until a start command with a non-null
   * intent has arrived.
   */
  private DlnaBinder binder;
  /**
   * Set and cleared by serviceConnection; null whenever the Cling service is not bound.
   */
  private AndroidUpnpService upnpService;

  /**
   * 停止服务并清除监听器
   */
  public static void stop(Context context) {
    Intent serviceIntent = new Intent(context, DlnaService.class);
    context.stopService(serviceIntent);
    // Clearing the listener makes handleMessage drop events still queued after stop.
    listener = null;
  }

  /**
   * 启动并注册本设备服务
   */
  public static void start(Context context, String friendlyName, String manufacturer,
      DlnaEventListener listener) {

    // These must be set before startService, because setupDevice reads them on the looper thread
    // when it builds the device.
    DlnaService.friendlyName = friendlyName;
    DlnaService.manufacturer = manufacturer;
    DlnaService.listener = listener;
    DlnaService.udn = loadOrCreateUdn();

    Intent serviceIntent = new Intent(context, DlnaService.class);
    context.startService(serviceIntent);
  }
  
  /**
   * Unlike start(), this leaves the static name, manufacturer, listener and UDN untouched; the
   * EXTRA_MEDIA_ACTION value in the bundle picks the handler case.
   */
  public static void startWithExtras(Bundle extras) {
	  Intent serviceIntent = new Intent(SdkApplication.getInstance(), DlnaService.class);
	  serviceIntent.putExtras(extras);
	  SdkApplication.getInstance().startService(serviceIntent);	    
  }
  

  /**
   * 如果设备id存在，直接获取，否则创建一个并保存
   */
  private static UDN loadOrCreateUdn() {
    String stringUdn = SettingsManager.getInstance().getDeviceUuid();
    // A null or empty stored id gets a new random UUID, which is saved first. Later calls then
    // return the same UDN, so the renderer keeps one identity across restarts.
    if (TextUtils.isEmpty(stringUdn)) {
      UUID uuid = UUID.randomUUID();
      SettingsManager.getInstance().saveDeviceUuid(uuid);
      stringUdn = uuid.toString();
    }
    return new UDN(stringUdn);
  }
  

  /**
   * 设备安装
   */
  private void setupDevice() {

    // The device is built only once per process; later service instances skip to the bind below.
    if (localDevice == null) {
      // Use the XmlPull SAX driver for parsing
      System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");
      LocalServiceBinder binder = new AnnotationLocalServiceBinder();

      LocalService<ConnectionManagerService> connectionService =
          binder.read(ConnectionManagerService.class);
      // The class argument is null because createServiceInstance is overridden to build the
      // instance directly.
      connectionService.setManager(new DefaultServiceManager(connectionService, null) {

        @Override
        protected ConnectionManagerService createServiceInstance() {
          return new ConnectionManagerService();
        }

      });

      // The same LastChange object goes to the service instance, which records state changes in
      // it; the LastChangeAware manager uses its own parser to turn those changes into events.
      LastChange lastChange = new LastChange(new AVTransportLastChangeParser());
      LocalService<AvTransportService> avTransportService =
          binder.read(AvTransportService.class);
      avTransportService.setManager(new LastChangeAwareServiceManager<AvTransportService>(
          avTransportService, new AVTransportLastChangeParser()) {

        @Override
        protected AvTransportService createServiceInstance() {
          return new AvTransportService(lastChange);
        }

        @Override
        protected int getLockTimeoutMillis() {
          // Callers wait at most 2000 ms for the lock on the AVTransport instance.
          return 2000;
        }

      });

      LastChange renderingChange = new LastChange(new RenderingControlLastChangeParser());
      LocalService<RenderingControlService> renderingControlService =
          binder.read(RenderingControlService.class);
      renderingControlService
          .setManager(new LastChangeAwareServiceManager<RenderingControlService>(
              renderingControlService, new RenderingControlLastChangeParser()) {

            @Override
            protected RenderingControlService createServiceInstance() {
              return new RenderingControlService(renderingChange);
            }

          });

      try {
        // MediaRenderer version 1. Any ValidationException is rethrown unchecked on the looper
        // thread.
        UDADeviceType type = new UDADeviceType("MediaRenderer", 1);
        DeviceDetails details =
            new DeviceDetails(friendlyName, new ManufacturerDetails(manufacturer));
        localDevice =
            new LocalDevice(new DeviceIdentity(udn), type, details,
                DeviceIcon.create(), new LocalService[] {
                    avTransportService, renderingControlService, connectionService });
      } catch (ValidationException e) {
        throw new RuntimeException(e);
      }

    }

    // Bind the cling upnp service
    getApplicationContext().bindService(
        new Intent(this, AndroidUpnpServiceImpl.class), serviceConnection,
        Context.BIND_AUTO_CREATE);
  }

  private ServiceConnection serviceConnection = new ServiceConnection() {

    public void onServiceConnected(ComponentName className, IBinder service) {
      upnpService = (AndroidUpnpService) service;
      // Hands the Cling service and this UDN to DlnaController. The device is added only if the
      // registry has no local root device with this UDN offering AVTransport, which avoids a
      // second add on rebinding.
      DlnaController.setUpnpService(upnpService, udn);

      // announce the device to the network
      if (findAvTransportService() == null)
        upnpService.getRegistry().addDevice(localDevice);
    }

    public void onServiceDisconnected(ComponentName className) {
      upnpService = null;
      // Clears the controller's reference too, so it no longer uses a dead service.
      DlnaController.setUpnpService(null, null);
    }

  };

  /**
   * 在本地注册表中查找AVTransport服务
   */
  protected LocalService<AvTransportService> findAvTransportService() {
    // Returns null when unbound, when the registry has no root local device with this UDN, or when
    // that device lacks AVTransport version 1.
    LocalService<AvTransportService> avLocalService = null;
    if (upnpService != null) {
      LocalDevice localDevice = upnpService.getRegistry().getLocalDevice(udn, true);
      if (localDevice != null) {
        avLocalService =
            (LocalService<AvTransportService>) localDevice.findService(new UDAServiceType(
                "AVTransport", 1));
      }
    }
    return avLocalService;
  }

  public IBinder onBind(Intent intent) {
    return binder;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Handle messages on a background thread
    HandlerThread thread = new HandlerThread("Dlna Service");
    thread.start();

    // Get the handler looper
    looper = thread.getLooper();
    // The handler runs on the background thread, so device setup and listener callbacks stay off
    // the main thread.
    handler = new ServiceHandler(looper);

    // Send a background event to set up the device
    handler.sendEmptyMessage(6);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Posting rather than acting here means the unbind and looper quit run on the looper thread,
    // after any messages already queued.
    handler.sendEmptyMessage(7);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    // Not sticky: after process death only start() brings the service back, once it has set the
    // device identity that setup reads.
    if (intent != null) {
      if (binder == null) {
        // Instantiate the binder
        binder = new DlnaBinder();
      }

      // A missing extra gives -1, which reaches the default case and is ignored.
      int eventType = intent.getIntExtra("EXTRA_MEDIA_ACTION", -1);
      Message message = handler.obtainMessage(eventType);
      message.obj = intent.getExtras();
      // remove previous messages
      handler.removeMessages(eventType);
      // Any pending message of the same type is removed first, so only the newest extras are
      // handled. For example, if two intents with code 2 arrive before the looper runs, only the
      // second reaches the listener.
      handler.sendMessage(message);
    }
    return START_NOT_STICKY;
  }

  /**
   * play, stop and setMedia look up the AVTransport instance through DlnaController on each call;
   * the other methods delegate straight to the controller.
   */
  public class DlnaBinder extends Binder {
    public void play() {
      DlnaController.getAvTransportService(DlnaController.findAvTransportService()).startPlayback();
    }

    public void stop() {
      AvTransportService avTransportService =
          DlnaController.getAvTransportService(DlnaController.findAvTransportService());
      avTransportService.stopPlayback();
    }

    public void setMedia(DlnaMediaInfo mi) {
      AvTransportService avTransportService =
          DlnaController.getAvTransportService(DlnaController.findAvTransportService());
      avTransportService.setMediaInfo(mi);
    }

    public void pause() {
      DlnaController.pause();
    }

    public void resume() {
      DlnaController.resume();
    }

    public void nextTrack() {
      DlnaController.nextTrack();
    }

    public void previousTrack() {
      DlnaController.previousTrack();
    }
  }

  /**
   * Processes the service messages on the looper thread.
   */
  private final class ServiceHandler extends Handler {

    ServiceHandler(Looper looper) {
      super(looper);
    }

    @Override
    public void handleMessage(Message message) {

      switch (message.what) {
        case 6:
          setupDevice();
          break;
        case 7:
          getApplicationContext().unbindService(serviceConnection);
          // After quit, further messages to this handler are not handled; the next onCreate makes
          // a new thread and looper.
          looper.quit();
          break;
        // events forwarded to the listener
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
          // The extras come from the intent, so the listener may receive null.
          if (listener != null) {
            Bundle extras = (Bundle) message.obj;
            listener.onEvent(message.what, extras);
          }
          break;
        default:
          break;
      }
    }

  }
  
}
