package h4tmp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.RelativeLayout;

import com.lanterel.api.DVCtrlApi;
import com.lanterel.api.W18DVToolApi;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class H4Check {
    final List<Integer> types = new ArrayList<>();

    void idle(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        do {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        } while (System.currentTimeMillis() < end);
    }

    boolean waitType(int t, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            synchronized (types) { if (types.remove((Integer) t)) return true; }
            idle(50);
        }
        return false;
    }

    @Test
    public void run() throws Exception {
        System.setProperty("camera.host", standin.CameraWebServer.start());
        com.ixrerex.sportdv.Standins.start();
        Application app = RuntimeEnvironment.getApplication();
        app.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) {
                try { int t = new JSONObject(i.getStringExtra("rtnMsg")).getInt("type"); System.out.println("## broadcast " + t); synchronized (types) { types.add(t); } } catch (Exception e) { e.printStackTrace(); }
            }
        }, new IntentFilter("W18RTNMSG"));
        W18DVToolApi.initTool(app);
        System.out.println("## search " + W18DVToolApi.searchDevice());
        System.out.println("## connected 53000: " + waitType(53000, 30000));
        DVCtrlApi api = W18DVToolApi.getDVCtrl();
        System.out.println("## mode " + api.getCurMode() + " total " + api.getTFCardSizeTotal() + " left " + api.getTFCardSizeLeft() + " sd " + api.isSDCardExist() + " sensor " + api.getSensorMode());
        System.out.println("## battery req " + api.reqBatteryInfo() + " -> 49164 " + waitType(49164, 3000) + " level " + api.getBatteryInfo());
        RelativeLayout layout = new RelativeLayout(app);
        System.out.println("## initVideoView " + W18DVToolApi.initVideoView(app, layout, 640, 360));
        System.out.println("## stream " + W18DVToolApi.startVideoStream("") + " -> 53266 " + waitType(53266, 3000));
        int files0 = standin.CameraStorage.files().size();
        types.clear();
        System.out.println("## launch rec " + api.launch());
        idle(3500);
        System.out.println("## rec time " + api.getRecordingTime() + " recording " + api.isRecording());
        System.out.println("## abort " + api.abort());
        idle(3500);
        System.out.println("## recording " + api.isRecording() + " files " + files0 + " -> " + standin.CameraStorage.files().size());
        for (int m : new int[]{5, 8, 6, 7, 2, 3, 1, 0}) {
            types.clear();
            System.out.println("## changeMode " + m + " -> " + api.changeMode(m));
            waitType(53000, 5000); idle(1500);
            System.out.println("## now mode " + api.getCurMode() + " res " + api.getModeResolutionStr(m));
        }
        api.changeMode(8); idle(3000);
        System.out.println("## mode " + api.getCurMode() + " timer " + api.getCaptureTimerTimeStr());
        int f1 = standin.CameraStorage.files().size();
        System.out.println("## launch timer " + api.launch());
        for (int i = 0; i < 6; i++) { idle(1000); System.out.println("## capt " + api.isCapturing() + " time " + api.getCaptureTime()); }
        System.out.println("## files " + f1 + " -> " + standin.CameraStorage.files().size());
        System.out.println("## stopstream " + W18DVToolApi.stopVideoStream());
        idle(500);
        System.out.println("## format " + api.formatDeviceCard() + " -> 49162 " + waitType(49162, 8000) + " files " + standin.CameraStorage.files().size());
        System.setProperty("standin.card", "out");
        idle(5000);
        System.out.println("## card out: sd " + api.isSDCardExist() + " total " + api.getTFCardSizeTotal());
        System.setProperty("standin.card", "in");
        idle(5000);
        System.out.println("## card in: sd " + api.isSDCardExist() + " total " + api.getTFCardSizeTotal());
        W18DVToolApi.disConnectDevice();
        System.out.println("## 8196 " + waitType(8196, 5000));
        System.out.println("## types left " + types);
    }
}
