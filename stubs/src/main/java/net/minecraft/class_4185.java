package net.minecraft;

/** Stand-in for Minecraft's button: a label, a place, an optional tooltip and what a press does. */
public class class_4185 {
    final class_2561 message;
    final class_4241 onPress;
    private final int x, y, width, height;
    private final class_7919 tooltip;

    private class_4185(class_7840 builder) {
        message = builder.message;
        onPress = builder.onPress;
        x = builder.x;
        y = builder.y;
        width = builder.width;
        height = builder.height;
        tooltip = builder.tooltip;
    }

    public static class_7840 method_46430(class_2561 message, class_4241 onPress) {
        return new class_7840(message, onPress);
    }

    void render() {
        // The tooltip prints on every render, where the game shows it only while the button is
        // hovered or focused.
        System.out.println("button " + x + "," + y + " " + width + "x" + height + " [" + message.getString() + "]"
                + (tooltip != null ? " tooltip: " + tooltip.message.getString() : ""));
    }

    public interface class_4241 {
        void onPress(class_4185 button);
    }

    public static class class_7840 {
        private final class_2561 message;
        private final class_4241 onPress;
        private int x, y, width = 150, height = 20;
        private class_7919 tooltip;

        private class_7840(class_2561 message, class_4241 onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public class_7840 method_46434(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public class_7840 method_46436(class_7919 tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        public class_4185 method_46431() {
            return new class_4185(this);
        }
    }
}
