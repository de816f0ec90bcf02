package pl.draterel.parcellogger.manager;

import pl.draterel.parcellogger.model.LBData;

/**
 * Callbacks for server events; archive errors come as an error cause and the logger's route, not
 * LBData.
 */
public interface ServerListener {
    void onServerStopped();
    void onDeviceDisconnected();
    void onConfigurationEnded();
    void onDataReceive(LBData data);
    void onDataArchiveReceive(LBData lbData);

    void onDataArchiveReceiveEnded(LBData lbData);

    void onDataArchiveBegin(LBData lbData);

    void onDataArchiveProgressChanged(int current, int total);

    void onDataArchiveError(int error, int route);
}
