package game.base;

import android.content.Context;

import java.util.Map;

/**
 * Stand-in for the SDK framework's module context: the app context and the module's params.
 */
public class ModuleContext {
    private final Context context;
    private final Map<String, Object> params;

    public ModuleContext(Context context, Map<String, Object> params) {
        this.context = context;
        this.params = params;
    }

    public Context getContext() {
        return context;
    }

    public Map<String, Object> getParams() {
        return params;
    }
}
