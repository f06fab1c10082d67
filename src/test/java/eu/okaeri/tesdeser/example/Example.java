/*
 * Prints declarations for the example package, plus a global variable typed as
 * DefinitionGenerator, while excluding JDK types.
 */
package eu.okaeri.tesdeser.example;

import eu.okaeri.tesdeser.DefinitionGenerator;

public class Example {

    public static void main(String[] args) {
        String definitions = new DefinitionGenerator()
            .entrypoint("eu.okaeri.tesdeser.example")
            .blacklist("java.")
            .variable("generator", DefinitionGenerator.class)
            .define();
        System.out.println(definitions);
    }
}
