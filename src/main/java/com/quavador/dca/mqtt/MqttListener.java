/*
 * One callback per speaker event. Player callbacks that name a song receive a MusicBean, the
 * Bluetooth state arrives as a boolean, and device info arrives together with a song.
 */
package com.quavador.dca.mqtt;

import com.quavador.dca.entity.child.MusicBean;
import com.quavador.dca.entity.device.DeviceInfo;

/**
 * Events of the speaker on the device topic.
 */
public interface MqttListener {
    void onUnbind();

    void onAppOffline();

    void onAppOnline();

    void onPlayerMode(int mode);

    void onBlueToothState(boolean connected);

    void onPlayerPre(MusicBean music);

    void onPlayerNext(MusicBean music);

    void onPlayerResume();

    void onPlayerPause();

    void onPlayerPlay(MusicBean music);

    void onVolume(int volume);

    void onDeviceInfo(DeviceInfo deviceInfo, MusicBean music);

    void onLike(MusicBean music);

    void onCancelLike(MusicBean music);
}
