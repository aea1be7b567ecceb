// Stand-in for the game's chat text: kept as its plain string, with no styling.
package net.minecraft;

public class class_2561 {
    protected final StringBuilder text;

    class_2561(String text) {
        this.text = new StringBuilder(text);
    }

    public static class_5250 method_43470(String text) {
        return new class_5250(text);
    }

    @Override
    public String toString() {
        return this.text.toString();
    }
}
