package com.gallaria.cisframework;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Sandbox;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Opcodes;

import java.io.IOException;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Runs AppTest's tests. Starts each test's app behind the config check: the app loads the test's AppConfig (in the
 * form LoadConfigData parses) through ShadowCISApplication, and without one starts as shipped.
 * After each test the project's static state goes back to its first values, as in a new process.
 */
public class CISTestRunner extends RobolectricTestRunner {
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.TYPE, ElementType.METHOD})
    public @interface AppConfig {
        String value();
    }

    /** The project's packages and those of the stand-ins in stubs/, as AppTest instruments them. */
    static final String[] PACKAGES = AppTest.class.getAnnotation(org.robolectric.annotation.Config.class).instrumentedPackages();

    public CISTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        AppConfig config = method.getAnnotation(AppConfig.class);
        if (config == null) config = method.getDeclaringClass().getAnnotation(AppConfig.class);
        sandbox.bootstrappedClass(ShadowCISApplication.class).getField("config").set(null, config == null ? null : config.value());
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }

    @Override
    protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
        try {
            resetStatics(bootstrappedMethod.getDeclaringClass().getClassLoader());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        super.afterTest(method, bootstrappedMethod);
    }

    /**
     * Robolectric moves each instrumented class's static initializer to __staticInitializer__ and
     * drops final from its fields, so clearing the fields (constants aside) and running it again
     * restores the class. Enums keep their constants.
     */
    private static void resetStatics(ClassLoader loader) throws Exception {
        Path classes = Paths.get(CISApplication.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        List<String> names;
        try (Stream<Path> files = Files.walk(classes)) {
            names = files.map(p -> classes.relativize(p).toString())
                    .filter(n -> n.endsWith(".class"))
                    .map(n -> n.substring(0, n.length() - 6).replace('/', '.'))
                    .filter(n -> Stream.of(PACKAGES).anyMatch(pkg -> n.startsWith(pkg + ".")))
                    .collect(Collectors.toList());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        for (String name : names) {
            Class<?> cls = Class.forName(name, false, loader);
            if (cls.isEnum() || cls.isInterface()) continue;
            // Constants are set from the class file, not by the initializer.
            Set<String> constants = new HashSet<>();
            new ClassReader(Files.readAllBytes(classes.resolve(name.replace('.', '/') + ".class"))).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public FieldVisitor visitField(int access, String field, String desc, String signature, Object value) {
                    if (value != null) constants.add(field);
                    return null;
                }
            }, ClassReader.SKIP_CODE);
            for (Field field : cls.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) || field.isSynthetic() || constants.contains(field.getName())) continue;
                Class<?> type = field.getType();
                field.setAccessible(true);
                field.set(null, !type.isPrimitive() ? null : type == boolean.class ? (Object) false
                        : type == char.class ? (Object) (char) 0 : Array.get(Array.newInstance(type, 1), 0));
            }
            Method init;
            try {
                init = cls.getDeclaredMethod("__staticInitializer__");
            } catch (NoSuchMethodException e) {
                continue;
            }
            init.setAccessible(true);
            init.invoke(null);
        }
    }
}
