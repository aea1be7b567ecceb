// Stand-in for the game's mutable chat text: appending adds the plain string; formatting changes nothing, as no colours are shown.
package net.minecraft;

public final class class_5250 extends class_2561 {
    class_5250(String text) {
        super(text);
    }

    public class_5250 method_10852(class_2561 sibling) {
        this.text.append(sibling);
        return this;
    }

    public class_5250 method_27692(class_124 formatting) {
        return this;
    }

    public class_5250 method_27695(class_124... formattings) {
        return this;
    }
}
