// Stand-in for com.bytedance.sdk.openadsdk.core.ugeno.express.UGenExpressView of the Pangle (CSJ) ad SDK's internals, which can't be had: the template engine's view. The
// stand-in engine renders a template's "text" (hidden when "hidden" is true) into a plain layout, a tap on which
// is the template event "click"; a template without "text" fails to render (code 101). Its interaction info is
// the template's "interact" object.
package com.bytedance.sdk.openadsdk.core.ugeno.express;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bytedance.sdk.component.adexpress.render.RenderListener;
import com.bytedance.sdk.component.adexpress.render.RenderResult;
import com.bytedance.sdk.openadsdk.core.model.AdInfo;
import com.bytedance.sdk.openadsdk.core.ugeno.component.interact.InteractCallback;

import org.json.JSONObject;

public class UGenExpressView {

    /** The template's events (e.g. "click"). */
    public interface EventListener {
        void onEvent(String name, View view);
    }

    /** The view the template's interaction layer lies over. */
    public interface ViewProvider {
        View getInteractView();
    }

    protected final Context context;
    protected final AdInfo adInfo;
    protected final UGenExpressConfig config;
    protected final ViewGroup container;
    private InteractCallback interactCallback;
    private EventListener eventListener;
    private ViewProvider viewProvider;

    public UGenExpressView(Context context, AdInfo adInfo, UGenExpressConfig config, ViewGroup container) {
        this.context = context != null ? context : container.getContext();
        this.adInfo = adInfo;
        this.config = config;
        this.container = container;
    }

    public void setInteractCallback(InteractCallback interactCallback) {
        this.interactCallback = interactCallback;
    }

    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }

    public void setViewProvider(ViewProvider viewProvider) {
        this.viewProvider = viewProvider;
    }

    public JSONObject getInteractInfo() {
        return config.templateData == null ? null : config.templateData.optJSONObject("interact");
    }

    public void render(RenderListener listener) {
        JSONObject data = config.templateData;
        if (data == null || !data.has("text")) {
            listener.onRenderFailed(101, "template has no text");
            return;
        }
        TextView text = new TextView(context);
        text.setText(data.optString("text"));
        text.setTextColor(Color.BLACK);
        if (data.optBoolean("hidden")) {
            text.setVisibility(View.GONE);
        }
        FrameLayout root = new FrameLayout(context);
        root.addView(wrap(text));
        root.setOnClickListener(v -> {
            if (eventListener != null) {
                eventListener.onEvent("click", v);
            }
        });
        listener.onRenderSuccess(root, new RenderResult());
    }

    /** The template's content as the root's first child. */
    protected View wrap(View content) {
        return content;
    }

    public void destroy() {
        eventListener = null;
        viewProvider = null;
    }
}
