// Stand-in for the interaction-layer configuration the Pangle (CSJ) ad SDK keeps for an ad (its internals can't be
// had): the template (id, url), render type and attach mode (0 or 2: the container, else the content view).
package com.bytedance.sdk.openadsdk.core.model;

public class InteractConfig {
    static final InteractConfig NONE = new InteractConfig(null, null, 2, 0);

    private final String templateId;
    private final String templateUrl;
    private final int renderType;
    private final int attachMode;

    public InteractConfig(String templateId, String templateUrl, int renderType, int attachMode) {
        this.templateId = templateId;
        this.templateUrl = templateUrl;
        this.renderType = renderType;
        this.attachMode = attachMode;
    }

    public String getTemplateId() {
        return templateId;
    }

    public String getTemplateUrl() {
        return templateUrl;
    }

    public int getRenderType() {
        return renderType;
    }

    public int getAttachMode() {
        return attachMode;
    }

    public boolean isSupported(int width, int height) {
        return width > 0 && height > 0;
    }
}
