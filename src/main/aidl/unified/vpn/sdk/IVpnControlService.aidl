package unified.vpn.sdk;

import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import unified.vpn.sdk.ConnectionStatus;
import unified.vpn.sdk.IRemoteCompletableCallback;
import unified.vpn.sdk.IRemoteServerMessageListener;
import unified.vpn.sdk.IRemoteTrafficListener;
import unified.vpn.sdk.IRemoteVpnDataCallback;
import unified.vpn.sdk.IRemoteVpnStateListener;
import unified.vpn.sdk.NotificationData;
import unified.vpn.sdk.TrafficStats;
import unified.vpn.sdk.VpnState;

interface IVpnControlService {
    void loadState(boolean initial);
    void update(in NotificationData connectingNotification);
    void performStartVpnAlwaysOn();
    void start(in Bundle extra, IRemoteCompletableCallback remoteCallback);
    void restart(in Bundle extra, IRemoteCompletableCallback remoteCallback);
    void stop(String reason, IRemoteCompletableCallback remoteCallback);
    void updateConfig(in Bundle extra, IRemoteCompletableCallback callback);
    void listenVpnState(IRemoteVpnStateListener stateListener);
    void listenTraffic(IRemoteTrafficListener trafficListener);
    void listenMessages(IRemoteServerMessageListener messageListener);
    void listenVpnCallback(IRemoteVpnDataCallback vpnCallback);
    void removeVpnStateListener(IRemoteVpnStateListener stateListener);
    void removeTrafficListener(IRemoteTrafficListener trafficListener);
    void removeMessageListener(IRemoteServerMessageListener messageListener);
    void removeVpnCallback(IRemoteVpnDataCallback vpnCallback);
    void requestVpnPermission(IRemoteCompletableCallback callback);
    VpnState getState();
    long getStartVpnTimestamp();
    TrafficStats getTrafficStats();
    ConnectionStatus getConnectionStatus();
    int getScannedConnectionsCount(String fileName);
    int getSessionScannedConnectionsCount();
    void resetScannedConnectionsCount();
    String getLogDump();
    Bundle getLastStartCredentials();
    void callVoidOperation(int opType, in Bundle params);
    Bundle callBundleOperation(int opType, in Bundle params);
    void startPerformanceTest(String ip, String config);
    void abortPerformanceTest();
    void crashVpn();
    void performReconnection();
    boolean bypassSocket(in ParcelFileDescriptor fileDescriptor);
}
