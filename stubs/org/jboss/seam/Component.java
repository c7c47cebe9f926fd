/*
 * Stand-in for JBoss Seam 2 (not served by any registry), written from this project's callers.
 */
package org.jboss.seam;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javassist.bytecode.AnnotationsAttribute;
import javassist.bytecode.ClassFile;
import javassist.util.proxy.MethodFilter;
import javassist.util.proxy.Proxy;
import javassist.util.proxy.ProxyFactory;

import javax.persistence.EntityManagerFactory;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.contexts.Context;
import org.jboss.seam.contexts.Contexts;

/**
 * A Seam component: a class annotated with @Name under a classpath directory that
 * holds a seam.properties file. @Name classes that are JPA entities are not components. The roots
 * are scanned once, on first use.
 * <p/>
 * An instance is a javassist subclass of the bean class, kept in the context of its scope (EVENT,
 * or APPLICATION when @Scope says so) under the component name. Calls made on it from outside go
 * through {@link ComponentInterceptor}: the @In fields are injected before each call.
 * <p/>
 * The name "entityManager" stands for one javax.persistence.EntityManager per event. It is created
 * on first use from the EntityManagerFactory that the program must put into the application context
 * under "entityManagerFactory", and is closed by Lifecycle.endCall().
 */
public class Component {

    private static final Logger log = Logger.getLogger(Component.class);

    public static final String ENTITY_MANAGER = "entityManager";
    public static final String ENTITY_MANAGER_FACTORY = "entityManagerFactory";

    private static Map<String, Component> components;

    private final String name;
    private final Class<?> beanClass;
    private final ScopeType scope;
    private final List<Field> injectedFields = new ArrayList<Field>();
    private Class<?> proxyClass;

    private Component(String name, Class<?> beanClass) {
        this.name = name;
        this.beanClass = beanClass;
        Scope scopeAnnotation = beanClass.getAnnotation(Scope.class);
        this.scope = scopeAnnotation == null ? ScopeType.EVENT : scopeAnnotation.value();
        // every class of the hierarchy, so a superclass field and a field shadowing it both count
        for (Class<?> type = beanClass; type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (field.isAnnotationPresent(In.class)) {
                    field.setAccessible(true);
                    injectedFields.add(field);
                }
            }
        }
    }

    /**
     * The component of that name, or null when there is none.
     */
    public static Component forName(String name) {
        return components().get(name);
    }

    /**
     * Scans for components now rather than on first use.
     */
    public static void boot() {
        components();
    }

    public String getName() {
        return name;
    }

    public Class<?> getBeanClass() {
        return beanClass;
    }

    /**
     * The value of a name: the variable of that name in the event context, else in the application
     * context (where component instances also live); else the event's entityManager or a new
     * instance of the component of that name, when create is true. Null otherwise.
     *
     * @throws IllegalStateException when an event-scoped instance or the entityManager is wanted
     *                               outside an event, or no entityManagerFactory is set
     */
    public static Object getInstance(String name, boolean create) {
        Context event = Contexts.getEventContext();
        Object value = event == null ? null : event.get(name);
        if (value == null) {
            value = Contexts.getApplicationContext().get(name);
        }
        if (value != null || !create) {
            return value;
        }
        if (ENTITY_MANAGER.equals(name)) {
            return createEntityManager();
        }
        Component component = forName(name);
        return component == null ? null : component.newInstanceInScope();
    }

    /**
     * Sets every @In field of the bean to the current value of its name (null when there is none).
     */
    void inject(Object bean) {
        for (Field field : injectedFields) {
            In in = field.getAnnotation(In.class);
            String variable = in.value().isEmpty() ? field.getName() : in.value();
            Object value = getInstance(variable, in.create());
            if (value == null && in.required()) {
                log.debug("Nothing to inject into " + field.getDeclaringClass().getSimpleName() + "."
                        + field.getName() + " of component " + name);
            }
            try {
                field.set(bean, value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private synchronized Object newInstanceInScope() {
        Context context = scope == ScopeType.APPLICATION ? Contexts.getApplicationContext() : eventContext();
        Object instance = context.get(name);
        if (instance == null) {
            instance = newInstance();
            context.set(name, instance);
        }
        return instance;
    }

    private Object newInstance() {
        try {
            if (proxyClass == null) {
                ProxyFactory factory = new ProxyFactory();
                factory.setSuperclass(beanClass);
                factory.setFilter(new MethodFilter() {
                    public boolean isHandled(Method method) {
                        return isIntercepted(method);
                    }
                });
                proxyClass = factory.createClass();
            }
            Constructor<?> constructor = proxyClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object instance = constructor.newInstance();
            ((Proxy) instance).setHandler(new ComponentInterceptor(this));
            return instance;
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new IllegalStateException("Could not instantiate component " + name, e);
        }
    }

    private static boolean isIntercepted(Method method) {
        if (method.getName().equals("finalize")) {
            return false;
        }
        try {
            Object.class.getDeclaredMethod(method.getName(), method.getParameterTypes());
            return false;
        } catch (NoSuchMethodException e) {
            return true;
        }
    }

    private static Object createEntityManager() {
        Object factory = Contexts.getApplicationContext().get(ENTITY_MANAGER_FACTORY);
        if (!(factory instanceof EntityManagerFactory)) {
            throw new IllegalStateException("No EntityManagerFactory in the application context under \""
                    + ENTITY_MANAGER_FACTORY + "\"");
        }
        Object entityManager = ((EntityManagerFactory) factory).createEntityManager();
        eventContext().set(ENTITY_MANAGER, entityManager);
        return entityManager;
    }

    private static Context eventContext() {
        Context event = Contexts.getEventContext();
        if (event == null) {
            throw new IllegalStateException("No active event context; call Lifecycle.beginCall() first");
        }
        return event;
    }

    // Scanning

    private static synchronized Map<String, Component> components() {
        if (components == null) {
            Map<String, Component> found = new HashMap<String, Component>();
            ClassLoader loader = Component.class.getClassLoader();
            try {
                for (URL marker : Collections.list(loader.getResources("seam.properties"))) {
                    for (String className : scan(marker)) {
                        Class<?> beanClass = Class.forName(className, false, loader);
                        String name = beanClass.getAnnotation(Name.class).value();
                        Component previous = found.put(name, new Component(name, beanClass));
                        if (previous != null) {
                            log.warn("Component " + name + ": " + beanClass.getName() + " replaces "
                                    + previous.beanClass.getName());
                        }
                    }
                }
            } catch (IOException | URISyntaxException | ClassNotFoundException e) {
                throw new IllegalStateException("Could not scan for Seam components", e);
            }
            log.info("Found " + found.size() + " Seam components");
            components = found;
        }
        return components;
    }

    /**
     * The names of the component classes under the root of the given seam.properties.
     */
    private static List<String> scan(URL marker) throws IOException, URISyntaxException {
        List<String> classNames = new ArrayList<String>();
        File root = new File(marker.toURI()).getParentFile();
        for (File classFile : FileUtils.listFiles(root, new String[] {"class"}, true)) {
            InputStream in = new FileInputStream(classFile);
            try {
                addComponentClass(in, classNames);
            } finally {
                in.close();
            }
        }
        return classNames;
    }

    /**
     * Reads the class file without loading the class, and keeps its name if it has @Name and not
     * the JPA @Entity.
     */
    private static void addComponentClass(InputStream in, List<String> classNames) throws IOException {
        ClassFile classFile = new ClassFile(new DataInputStream(in));
        AnnotationsAttribute annotations =
                (AnnotationsAttribute) classFile.getAttribute(AnnotationsAttribute.visibleTag);
        if (annotations != null && annotations.getAnnotation(Name.class.getName()) != null
                && annotations.getAnnotation("javax.persistence.Entity") == null) {
            classNames.add(classFile.getName());
        }
    }
}
