// Stand-in for the game's chat formatting codes: the names the mod uses, no colours behind them.
package net.minecraft;

public enum class_124 {
    field_1054, field_1060, field_1061, field_1062, field_1063, field_1065, field_1067, field_1075, field_1080
}
