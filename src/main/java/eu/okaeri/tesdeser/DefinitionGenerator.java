/*
 * Generates TypeScript declaration text from Java classes found through reflection. Classes enter
 * a pending set through entrypoint calls, variable registrations, or as types met while rendering
 * members and supertypes. define() first writes a declare var line for each registered variable.
 * It then drains the pending set, writing enums as declare enum and every other type as declare
 * interface with its public methods and fields. Rendering a type can queue new ones, so draining
 * repeats until no class is left, and blacklisted or package-info classes are dropped without
 * output.
 */
package eu.okaeri.tesdeser;

import com.google.common.reflect.ClassPath;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.NonNull;
import lombok.SneakyThrows;

import org.apache.commons.lang.ClassUtils;

public class DefinitionGenerator {

    /**
     * Indent written before each interface member and enum constant; the setter or the
     * two-argument constructor replaces it.
     */
    private String spacing = " ".repeat(4);
    private String newLine = "\n";

    /**
     * Classes waiting to be rendered; define() drains it while rendering can refill it.
     */
    private final Set<Class<?>> notDefined = new HashSet<>();
    /**
     * Rendered classes, checked by ensureDefined so a type referenced again is not queued twice.
     */
    private final Set<Class<?>> alreadyDefined = new HashSet<>();
    /**
     * LinkedHashMap keeps declarations in registration order; putting an existing name again
     * replaces its type but keeps its first position.
     */
    private final Map<String, Class<?>> variables = new LinkedHashMap<>();
    /**
     * Matched with a plain startsWith, so the prefix "com.foo" also excludes "com.foobar.X".
     */
    private final Set<String> blacklist = new HashSet<>();

    protected boolean isBlacklisted(Class<?> type) {
        String clazzName = type.getName();
        if ("package-info".equals(type.getSimpleName())) return true;
        for (String prefix : this.blacklist)
            if (clazzName.startsWith(prefix)) return true;
        return false;
    }

    @SneakyThrows
    public DefinitionGenerator entrypoint(@NonNull String packagePrefix) {

        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // Only top-level classes are scanned, and the prefix test is the same plain startsWith as
        // the blacklist.
        for (ClassPath.ClassInfo info : ClassPath.from(loader).getTopLevelClasses()) {
            if (!info.getName().startsWith(packagePrefix)) continue;
            this.notDefined.add(info.load());
        }

        return this;
    }

    public DefinitionGenerator entrypoint(@NonNull Class<?> type) {
        this.notDefined.add(type);
        return this;
    }

    public DefinitionGenerator blacklist(@NonNull String packagePrefix) {
        this.blacklist.add(packagePrefix);
        return this;
    }

    public DefinitionGenerator variable(@NonNull String name, @NonNull Class<?> type) {
        this.variables.put(name, type);
        // Queuing here makes the variable's type get its own declaration even if no entrypoint
        // covers it.
        this.ensureDefined(type);
        return this;
    }

    public String define() {

        StringBuilder builder = new StringBuilder();

        builder.append("// @ts-nocheck");
        builder.append(this.newLine);

        builder.append("// noinspection JSAnnotator,JSDuplicatedDeclaration,JSUnusedGlobalSymbols");
        builder.append(this.newLine.repeat(2));

        this.variables.forEach((name, type) -> {
            builder.append("// ").append(type.getName()).append(this.newLine);
            builder.append("declare var ").append(name).append(": ").append(this.defineType(type));
            builder.append(this.newLine.repeat(2));
        });

        // Each pass walks a copy, because defineSingle can add classes to notDefined during the
        // pass and editing the set being iterated would throw ConcurrentModificationException.
        // Classes added during a pass are handled by the next pass.
        while (!this.notDefined.isEmpty()) {
            for (Class<?> clazz : new HashSet<>(this.notDefined)) {
                // Checked here too because entrypoint adds classes without consulting the
                // blacklist.
                if (this.isBlacklisted(clazz)) {
                    this.notDefined.remove(clazz);
                    continue;
                }

                builder.append(this.defineSingle(clazz));
                builder.append(this.newLine.repeat(2));
                this.notDefined.remove(clazz);
                this.alreadyDefined.add(clazz);
                // Each rendered class name also goes to standard output.
                System.out.println(clazz.getName());
            }
        }

        return builder.toString();
    }

    protected String defineSingle(@NonNull Class<?> type) {
        StringBuilder builder = new StringBuilder();
        builder.append("// ").append(type.getName()).append(this.newLine);
        // Enums only list constants; classes and interfaces alike become TypeScript interfaces.
        if (type.isEnum()) return builder.append(this.defineEnum(type)).toString();
        return builder.append(this.defineInterface(type)).toString();
    }

    protected void ensureDefined(@NonNull Class<?> type) {
        if (this.isBlacklisted(type)) return;
        if (type.isPrimitive()) return;
        // Arrays are never declared themselves; only the element type is queued, so String[][]
        // recurses twice down to String.
        if (type.isArray()) {
            this.ensureDefined(type.getComponentType());
            return;
        }
        if (this.alreadyDefined.contains(type)) return;
        this.notDefined.add(type);
    }

    protected String defineType(@NonNull Class<?> type) {
        this.ensureDefined(type);
        // Checks run in order and the first match wins. For example, int maps to wrapper Integer,
        // a Number, giving "number". boolean's wrapper is not a Number, so it reaches the last
        // line as "boolean". char reaches the char check as "string". byte[] must be tested before
        // the generic array branch or it would become "number[]". int[][] recurses to
        // "number[][]".
        if (Object.class == type) return "any";
        if (CharSequence.class.isAssignableFrom(type)) return "string";
        if (type.isPrimitive() && Number.class.isAssignableFrom(ClassUtils.primitiveToWrapper(type))) return "number";
        if (byte[].class.isAssignableFrom(type)) return "Uint8Array";
        if (char[].class.isAssignableFrom(type)) return "string[]";
        if (type.isArray()) return this.defineType(type.getComponentType()) + "[]";
        if (char.class.isAssignableFrom(type)) return "string";
        return type.getSimpleName();
    }

    protected String defineInterface(@NonNull Class<?> type) {

        StringBuilder builder = new StringBuilder();
        builder.append("declare interface ").append(type.getSimpleName());

        // The superclass and the interfaces form the extends list, with nulls (interfaces and
        // primitives have no superclass) and Object removed. peek queues each parent so it is
        // declared too.
        String interfaces = Stream.of(Collections.singletonList(type.getSuperclass()), List.of(type.getInterfaces()))
            .flatMap(Collection::stream)
            .filter(Objects::nonNull)
            .filter(clazz -> !Object.class.equals(clazz))
            .peek(this::ensureDefined)
            .map(Class::getSimpleName)
            .collect(Collectors.joining(", "));

        if (!interfaces.isEmpty()) {
            builder.append(" extends ").append(interfaces);
        }

        builder.append(" {").append(this.newLine);

        // Overloads each produce their own line, and only methods declared on this type are
        // considered.
        for (Method method : this.safeGetDeclaredMethods(type)) {
            if (!Modifier.isPublic(method.getModifiers())) continue;
            if (!type.equals(method.getDeclaringClass())) continue;
            // skip methods already declared by the superclass
            Class<?> superclass = type.getSuperclass();
            if (superclass != null) {
                try {
                    // getDeclaredMethod throws when the direct superclass does not declare the
                    // signature. Only that one class is checked, not further ancestors.
                    // A non-public method there is not in its declaration, so this one stays.
                    Method declared = superclass.getDeclaredMethod(method.getName(), method.getParameterTypes());
                    if (Modifier.isPublic(declared.getModifiers())) continue;
                } catch (NoSuchMethodException ignored) {
                }
            }
            builder.append(this.spacing);
            builder.append(this.define(method));
            builder.append(this.newLine);
        }

        // getFields also returns inherited public fields; the declaring-class check keeps only
        // this type's own.
        for (Field field : this.safeGetFields(type)) {
            if (!Modifier.isPublic(field.getModifiers())) continue;
            if (!type.equals(field.getDeclaringClass())) continue;
            builder.append(this.spacing);
            builder.append(this.define(field));
            builder.append(this.newLine);
        }

        builder.append("}");
        return builder.toString();
    }

    private List<Method> safeGetDeclaredMethods(Class<?> type) {
        try {
            // sorted for a stable output order
            return Arrays.stream(type.getDeclaredMethods())
                .sorted(Comparator.comparing(Method::toString))
                .collect(Collectors.toList());
        } catch (Throwable t) {
            // Wrapping adds the class name, since reflection can fail with errors such as
            // NoClassDefFoundError when a referenced class is absent from the classpath.
            throw new RuntimeException("Cannot get declared methods: " + type, t);
        }
    }

    private List<Field> safeGetFields(Class<?> type) {
        try {
            // sorted for a stable output order
            return Arrays.stream(type.getFields())
                .sorted(Comparator.comparing(Field::toString))
                .collect(Collectors.toList());
        } catch (Throwable t) {
            throw new RuntimeException("Cannot get fields: " + type, t);
        }
    }

    protected String defineEnum(@NonNull Class<?> type) {

        StringBuilder builder = new StringBuilder();
        builder.append("declare enum ").append(type.getSimpleName());
        builder.append(" {").append(this.newLine);

        // Constants come in declaration order and only names are written, with no values. The
        // trailing comma after the last constant is valid TypeScript.
        for (Enum<?> constant : (Enum<?>[]) type.getEnumConstants()) {
            builder.append(this.spacing);
            builder.append(constant.name());
            builder.append(",");
            builder.append(this.newLine);
        }

        builder.append("}");

        return builder.toString();
    }

    protected String define(@NonNull Method method) {
        // For a method compiled as String get(int arg0), this yields "get(i: number): string;".
        return method.getName() + "(" + this.define(method.getParameters()) + "): " + this.defineType(method.getReturnType()) + ";";
    }

    protected String define(@NonNull Field field) {
        return field.getName() + ": " + this.defineType(field.getType()) + ";";
    }

    protected String define(@NonNull Parameter[] parameters) {
        return Arrays.stream(parameters)
            .map(this::define)
            .collect(Collectors.joining(", "));
    }

    protected String define(@NonNull Parameter parameter) {

        // Array dimensions are stripped for naming only, so a String[] parameter is named "s" like
        // a String.
        Class<?> type = this.resolveRawType(parameter.getType());
        String name = parameter.getName();

        // derive a readable name when compiled without parameter names
        if (name.startsWith("arg")) {
            // First letter of the primitive name: int gives "i", long gives "l", boolean gives
            // "b".
            if (type.isPrimitive()) name = String.valueOf(type.getSimpleName().charAt(0));
            else if (CharSequence.class.isAssignableFrom(type)) name = "s";
            else if (Function.class.isAssignableFrom(type)) name = "func";
            else if (Class.class.isAssignableFrom(type)) name = "clazz";
            else {
                // Simple name with its first letter lowered, e.g. List gives "list" and Map.Entry
                // gives "entry".
                char[] arr = type.getSimpleName().toCharArray();
                arr[0] = Character.toLowerCase(arr[0]);
                name = new String(arr);
            }
        }

        // The type uses the original parameter type, so arrays keep their [] suffix.
        return name + ": " + this.defineType(parameter.getType());
    }

    private Class<?> resolveRawType(Class<?> type) {
        // Recursion removes every dimension, e.g. int[][] resolves to int.
        return type.isArray() ? this.resolveRawType(type.getComponentType()) : type;
    }

    /**
     * Affects only output produced by later define() calls.
     */
    public void setSpacing(String spacing) {
        this.spacing = spacing;
    }

    public void setNewLine(String newLine) {
        this.newLine = newLine;
    }

    public DefinitionGenerator() {
    }

    /**
     * Sets both formatting values at once instead of calling the two setters.
     */
    public DefinitionGenerator(String spacing, String newLine) {
        this.spacing = spacing;
        this.newLine = newLine;
    }
}
