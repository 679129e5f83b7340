/*
 * Chart types, plus a parser that maps loose user text onto them.
 */
package net.obnevex.nops.module.charts;

import net.obnevex.nuts.util.NOptional;

public enum ChartType {
    BARS,
    LINES,
    AREAS;

    /**
     * Trims and lower-cases the input, so "  Curves " parses to LINES.
     */
    public static NOptional<ChartType> parse(String s){
        if(s!=null) {
            switch (s.trim().toLowerCase()){
                case "bar":
                case "bars":
                    return NOptional.of(ChartType.BARS);
                case "surface":
                case "surfaces":
                case "area":
                case "areas":
                    return NOptional.of(ChartType.AREAS);
                case "line":
                case "lines":
                case "curve":
                case "curves":
                    return NOptional.of(ChartType.LINES);
            }
        }
        // Reached for null input and for any text not listed above. It yields an empty optional
        // named after the input.
        return NOptional.ofNamedEmpty(s);
    }

}
