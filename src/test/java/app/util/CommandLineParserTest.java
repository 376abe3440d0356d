/*
 * Parses argument arrays with CommandLineParser. Options start with a dash, and an option given a
 * default through setOption takes the following argument as its value. Other options become flags,
 * and plain arguments set the last key.
 */
package app.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class CommandLineParserTest {

    @Test
    void parsesFlagsValuedOptionsAndTheLastArgument() {
        CommandLineParser p = new CommandLineParser();
        p.setOption("out", "default.graphml");
        // Of the plain arguments in1.gml and in2.gml, only the later one is reported by
        // getLastKey.
        p.parse(new String[] {"-verbose", "in1.gml", "-out", "result.graphml", "in2.gml"});

        assertTrue(p.getBoolean("verbose"));
        assertEquals("result.graphml", p.getString("out"));
        assertTrue(p.hasOption("out"));
        assertEquals("in2.gml", p.getLastKey());
        assertTrue(p.hasLastKey());
    }

    @Test
    void valuedOptionDoesNotSwallowTheNextOption() {
        CommandLineParser p = new CommandLineParser();
        p.setOption("out", "x");
        // The next argument starts with a dash, so out reads empty and counts as unset, while
        // quiet becomes a flag. With no plain argument there is no last key.
        p.parse(new String[] {"-out", "-quiet"});

        assertEquals("", p.getString("out"));
        assertFalse(p.hasOption("out"));
        assertTrue(p.getBoolean("quiet"));
        assertFalse(p.hasLastKey());
        // a flag is no string option, and a cleared flag reads false
        assertFalse(p.hasOption("quiet"));
        p.clearFlag("quiet");
        assertFalse(p.getBoolean("quiet"));
    }

    @Test
    void valuedOptionAtTheEndKeepsItsValueAndEmptyArgumentsFail() {
        CommandLineParser p = new CommandLineParser();
        p.setOption("out", "default.graphml");
        // With no argument left after -out, the default stays.
        p.parse(new String[] {"-out"});
        assertEquals("default.graphml", p.getString("out"));

        assertThrows(StringIndexOutOfBoundsException.class, () -> p.parse(new String[] {""}));
    }
}
