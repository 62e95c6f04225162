// Launcher helper (stubs/): applies a mod's mixin config the plain way for the one kind it uses, @Inject at TAIL of a screen's frame method.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.classfile.Annotation;
import java.lang.classfile.AnnotationValue;
import java.lang.classfile.Attributes;
import java.lang.classfile.ClassFile;
import java.lang.classfile.ClassHierarchyResolver;
import java.lang.classfile.ClassModel;
import java.lang.classfile.MethodModel;
import java.lang.constant.ClassDesc;
import java.lang.constant.ConstantDescs;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * No class is rewritten: each injected handler's code is copied into a static method (this becomes its first
 * parameter) of a class defined beside the mixin, and the launcher calls it right after the target screen's frame method
 * ran. An @Inject whose method the target class does not declare is reported and not applied.
 */
final class MixinHooks {
    /** One handler: runs after `method` of instances of `target`. */
    record Hook(Class<?> target, String method, Method handler) {
        void after(String ranMethod, Object screen, Object graphics, int mouseX, int mouseY, float partialTick) {
            // Any subclass instance matches, even one whose override never calls super, where
            // Mixin's code injected into the target's own method body would not run.
            if (!method.equals(ranMethod) || !target.isInstance(screen)) {
                return;
            }
            try {
                // A handler's exception is printed and swallowed here; with Mixin it would
                // propagate out of the target method.
                handler.invoke(null, screen, graphics, mouseX, mouseY, partialTick, new CallbackInfo(method, false));
            } catch (ReflectiveOperationException error) {
                System.err.println("[launcher] Mixin handler " + handler.getName() + " failed: " + error.getCause());
            }
        }
    }

    private MixinHooks() {
    }

    static List<Hook> load(String configResource) {
        List<Hook> hooks = new ArrayList<>();
        ClassLoader loader = MixinHooks.class.getClassLoader();
        try (InputStream in = loader.getResourceAsStream(configResource)) {
            if (in == null) {
                System.err.println("[launcher] Mixin config " + configResource + " not found");
                return hooks;
            }
            JsonObject config = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            String pkg = config.get("package").getAsString();
            // Only these two lists are read; Mixin also has a "server" list and other config keys,
            // which are ignored here.
            for (String list : List.of("mixins", "client")) {
                if (config.has(list)) {
                    for (JsonElement name : config.getAsJsonArray(list)) {
                        hooks.addAll(apply(loader, pkg + "." + name.getAsString()));
                    }
                }
            }
        } catch (IOException | ReflectiveOperationException | RuntimeException | LinkageError error) {
            System.err.println("[launcher] Could not apply mixin config " + configResource + ": " + error);
        }
        return hooks;
    }

    private static List<Hook> apply(ClassLoader loader, String mixinName) throws IOException, ReflectiveOperationException {
        Class<?> mixin = Class.forName(mixinName, false, loader);
        ClassModel model;
        try (InputStream in = loader.getResourceAsStream(mixinName.replace('.', '/') + ".class")) {
            model = ClassFile.of().parse(in.readAllBytes());
        }
        Class<?> target = Class.forName(mixinTarget(model), false, loader);
        List<MethodModel> handlers = new ArrayList<>();
        for (MethodModel method : model.methods()) {
            for (Method declared : mixin.getDeclaredMethods()) {
                Inject inject = declared.getAnnotation(Inject.class);
                if (declared.getName().equals(method.methodName().stringValue()) && inject != null
                        && inject.at().length > 0 && inject.at()[0].value().equals("TAIL")) {
                    handlers.add(method);
                }
            }
        }
        if (handlers.isEmpty()) {
            return List.of();
        }
        ClassDesc copyName = ClassDesc.of(mixinName + "$Applied");
        byte[] bytes = ClassFile.of(ClassFile.ClassHierarchyResolverOption.of(ClassHierarchyResolver.ofClassLoading(loader)))
                .build(copyName, type -> {
                    type.withFlags(ClassFile.ACC_PUBLIC | ClassFile.ACC_FINAL | ClassFile.ACC_SYNTHETIC);
                    for (MethodModel handler : handlers) {
                        type.withMethod(handler.methodName().stringValue(),
                                handler.methodTypeSymbol().insertParameterTypes(0, ConstantDescs.CD_Object),
                                ClassFile.ACC_PUBLIC | ClassFile.ACC_STATIC,
                                method -> method.withCode(code -> handler.code().orElseThrow().forEach(code::with)));
                    }
                });
        Class<?> copy = MethodHandles.privateLookupIn(mixin, MethodHandles.lookup()).defineClass(bytes);
        List<Hook> hooks = new ArrayList<>();
        for (Method declared : mixin.getDeclaredMethods()) {
            Inject inject = declared.getAnnotation(Inject.class);
            for (Method handler : copy.getDeclaredMethods()) {
                if (inject != null && handler.getName().equals(declared.getName())) {
                    for (String targetMethod : inject.method()) {
                        // Mixin picks an overload by the descriptor after the name; here it is cut
                        // off and the handler's parameter types choose instead.
                        String name = targetMethod.replaceAll("\\(.*", "");
                        if (declares(target, name, declared.getParameterTypes())) {
                            hooks.add(new Hook(target, name, handler));
                        } else {
                            System.err.println("[launcher] Mixin " + mixinName + " failed: " + target.getName() + " declares no method "
                                    + name + " for @Inject " + declared.getName() + "; not injected");
                        }
                    }
                }
            }
        }
        return hooks;
    }

    /** Whether target itself declares name with the handler's parameters before its CallbackInfo (Mixin looks in the target class only). */
    private static boolean declares(Class<?> target, String name, Class<?>[] handlerParameters) {
        Class<?>[] parameters = Arrays.copyOf(handlerParameters, handlerParameters.length - 1);
        for (Method method : target.getDeclaredMethods()) {
            if (method.getName().equals(name) && Arrays.equals(method.getParameterTypes(), parameters)) {
                return true;
            }
        }
        return false;
    }

    /** The class named by @Mixin (kept in the class file only, so read from there). */
    private static String mixinTarget(ClassModel model) {
        var annotations = model.findAttribute(Attributes.runtimeInvisibleAnnotations()).orElseThrow().annotations();
        for (Annotation annotation : annotations) {
            if (annotation.className().stringValue().equals("Lorg/spongepowered/asm/mixin/Mixin;")) {
                for (var element : annotation.elements()) {
                    if (element.name().stringValue().equals("value") && element.value() instanceof AnnotationValue.OfArray array
                            && array.values().getFirst() instanceof AnnotationValue.OfClass type) {
                        String descriptor = type.className().stringValue();
                        return descriptor.substring(1, descriptor.length() - 1).replace('/', '.');
                    }
                }
            }
        }
        throw new IllegalArgumentException("No @Mixin target in " + model.thisClass().asInternalName());
    }
}
