package optional.im;

import android.app.Application;

import com.bytedance.ttgame.module.im.IMService;
import com.bytedance.ttgame.module.im.Lifecycle;

import g.base.AppContextHolder;
import game.base.ModuleContext;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the IM module as the SDK framework does, under Robolectric; the module's log goes to
 * stdout. Not part of the tests: README names the command that runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class ImExample {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        // Set before onInit, just as ImTestSupport.start does.
        AppContextHolder.setContext(app);
        Map<String, Object> params = new HashMap<>();
        // Only the socket address is given, so IMService parses the channel id to 0.
        params.put(IMService.PARAM_WS_URL, "ws://localhost:9000/ws");
        new Lifecycle().onInit(new ModuleContext(app, params));
    }
}
