/*
 * Tests check the TypeScript declaration text that DefinitionGenerator produces. Each test
 * configures a generator fluently (blacklist, entrypoint or variable, then define) and inspects
 * the returned string. Output is split on blank lines into declaration blocks, so the header and
 * each type come back as separate blocks.
 */
package eu.okaeri.tesdeser;

import eu.okaeri.tesdeser.fixture.Color;
import eu.okaeri.tesdeser.fixture.Shape;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DefinitionGeneratorTest {

    private static final String HEADER = "// @ts-nocheck\n// noinspection JSAnnotator,JSDuplicatedDeclaration,JSUnusedGlobalSymbols";
    /**
     * Expected block for the Color enum fixture, using the default four-space indent and "\n" line
     * breaks.
     */
    private static final String COLOR = "// eu.okaeri.tesdeser.fixture.Color\ndeclare enum Color {\n    RED,\n    GREEN,\n}";

    // declarations are emitted in HashSet order, so they are compared as a sorted list
    private static List<String> blocks(String... blocks) {
        return Stream.of(blocks).sorted().collect(Collectors.toList());
    }

    @Test
    void entrypointClassDeclaresEveryReachedTypeOnce() {
        // Blacklisting "java." keeps JDK types out, while Shape pulls in Base and Named through
        // its supertypes and Color through a field.
        String output = new DefinitionGenerator().blacklist("java.").entrypoint(Shape.class).define();
        // Exactly five blocks are expected: the header plus one per reached type, so a duplicated
        // declaration would fail the list comparison.
        assertEquals(blocks(HEADER, COLOR,
            "// eu.okaeri.tesdeser.fixture.Shape\ndeclare interface Shape extends Base, Named {\n"
                + "    flag(c: string, s: string, c: string[]): boolean;\n"
                + "    raw(): Uint8Array;\n"
                + "    scale(d: number, i: number[]): Shape;\n"
                + "    name(): string;\n"
                + "    reset(): void;\n"
                + "    tags(s: string[][], b: Uint8Array): void;\n"
                + "    color: Color;\n"
                + "    any: any;\n}",
            "// eu.okaeri.tesdeser.fixture.Base\ndeclare interface Base {\n    base(): void;\n    baseField: number;\n}",
            "// eu.okaeri.tesdeser.fixture.Named\ndeclare interface Named {\n    name(): string;\n}"
        ), blocks(output.split("\n\n")));
    }

    @Test
    void entrypointPrefixDeclaresTopLevelClasses() {
        // The package-prefix overload scans the fixture package; the asserts require that
        // package-info and a type named Unused produce no declaration.
        String output = new DefinitionGenerator().blacklist("java.").entrypoint("eu.okaeri.tesdeser.fixture").define();
        Stream.of("interface Shape ", "interface Base ", "interface Named ", "enum Color ")
            .forEach(declaration -> assertTrue(output.contains("declare " + declaration), declaration));
        assertFalse(output.contains("package-info"));
        assertFalse(output.contains("interface Unused"));
    }

    @Test
    void blacklistedTypesAreNamedButNotDeclared() {
        // Blacklist entries match by prefix, so "eu.okaeri.tesdeser.fixture.C" excludes Color.
        String output = new DefinitionGenerator().blacklist("java.").blacklist("eu.okaeri.tesdeser.fixture.C")
            .entrypoint(Shape.class).define();
        // A blacklisted type still appears as a type name in members, but it gets no declaration
        // block of its own.
        assertTrue(output.contains("    color: Color;\n"));
        assertFalse(output.contains("declare enum Color"));
        assertFalse(output.contains("// java."));
    }

    @Test
    void variableIsDeclaredAheadOfItsType() {
        String output = new DefinitionGenerator().blacklist("java.").variable("paint", Color.class).define();
        assertEquals(blocks(HEADER, "// eu.okaeri.tesdeser.fixture.Color\ndeclare var paint: Color", COLOR),
            blocks(output.split("\n\n")));
        // Sorting in blocks() hides order, so this separately checks that the variable comes
        // before its type.
        assertTrue(output.indexOf("declare var paint") < output.indexOf("declare enum Color"));
    }

    @Test
    void spacingAndNewLineAreUsed() {
        // The constructor takes the indent first and the line separator second.
        assertTrue(new DefinitionGenerator("\t", "\r\n").entrypoint(Color.class).define()
            .contains("declare enum Color {\r\n\tRED,\r\n\tGREEN,\r\n}"));

        DefinitionGenerator generator = new DefinitionGenerator();
        generator.setSpacing("  ");
        // A two-line separator doubles every break in the enum body, as the assert below shows.
        generator.setNewLine("\n\n");
        assertTrue(generator.entrypoint(Color.class).define().contains("declare enum Color {\n\n  RED,\n\n  GREEN,\n\n}"));
    }

    @Test
    void nullArgumentIsRefused() {
        // The String cast selects the package-prefix overload; the exception message is expected
        // to name the rejected parameter.
        NullPointerException exception = assertThrows(NullPointerException.class,
            () -> new DefinitionGenerator().entrypoint((String) null));
        assertTrue(exception.getMessage().contains("packagePrefix"));
    }
}
