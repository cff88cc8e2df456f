// Stand-in for outside code that no registry serves: the video player library's settings.
package com.dueeeke.videoplayer.player;

public class PlayerConfig {
    private final boolean autoRotate;
    private final boolean usingSurfaceView;

    private PlayerConfig(Builder builder) {
        autoRotate = builder.autoRotate;
        usingSurfaceView = builder.usingSurfaceView;
    }

    public static class Builder {
        private boolean autoRotate;
        private boolean usingSurfaceView;

        public Builder autoRotate() {
            autoRotate = true;
            return this;
        }

        public Builder usingSurfaceView() {
            usingSurfaceView = true;
            return this;
        }

        public PlayerConfig build() {
            return new PlayerConfig(this);
        }
    }
}
