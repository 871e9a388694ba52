/*
 * Finds model classes on the classpath by their UiModel annotation, adds the model classes listed
 * in the UI config, and builds a descriptor for each holding its id, its class and the ids of the
 * models it depends on. createModels then creates each model, building its dependencies first and
 * passing them in as constructor arguments, and fills its UiAutowire fields with services. At the
 * end it puts every model into one static map keyed by id. findModel and all read that shared map,
 * so they only see models after createModels has finished. If a config entry has the same id as a
 * scanned class, the config entry wins.
 */
package net.garvetra.tso.core;

import com.google.common.reflect.ClassPath;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.UiSchemeErrorException;
import net.garvetra.tso.Utils;
import net.garvetra.tso.config.jaxb.ui.XmlUiModel;
import net.garvetra.tso.config.jaxb.ui.XmlUiModelDependency;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.events.ModelDataListener;
import net.garvetra.tso.ui.model.UiModel;

/**
 * Тут хранятся все модели, и находятся методы для их поиска.
 */
public class Models {
    /**
     * Every constructor call sets this, so the Models created most recently is the one getInstance
     * returns.
     */
    protected static Models instance;

    /**
     * Static, so every Models object shares it. createModels fills it only after all models are
     * built, so a failed build leaves it unchanged.
     */
    private static Map<String, UiModel> models = new HashMap<String, UiModel>();


    public Models() {
        instance = this;
    }


    /**
     * Lazily creates a Models when none has been built yet; a later constructor call replaces what
     * this returns.
     */
    public static Models getInstance() {
        if (instance == null)
            instance = new Models();

        return instance;
    }

    /**
     * The live map of all models by id; models added to it are found by findModel.
     */
    public static Map<String, UiModel> getModels() {
        return models;
    }

    /**
     * Возвращает список всех моделей.
     *
     * @return Список моделей
     */
    public static Collection<UiModel> all() {
        // Returns the HashMap's live values view, so later puts show up in it and the order is not
        // defined.
        return models.values();
    }

    /**
     * Find modle in all models by it's key
     *
     * @param id key of model
     * @return A model by @id
     */
    @SuppressWarnings("unchecked")
    public static <T extends UiModel> T findModel(String id) {
        // The cast is unchecked: a wrong T only fails with ClassCastException where the caller
        // assigns the result.
        UiModel m = models.get(id);

        if (m == null)
            throw new UiSchemeErrorException("Model " + id + " not found");

        return (T) m;
    }

    /**
     * Find model of some type in models
     */
    @SuppressWarnings("unchecked")
    public static <T extends UiModel> T findModel(Class<T> clazz) {
        for (UiModel m : models.values()) {
            // Matches only the exact runtime class, not subclasses; if two models share a class,
            // which one is returned depends on HashMap order.
            if (clazz == m.getClass())
                return (T) m;
        }

        throw new UiSchemeErrorException("Model with type " + clazz.getName() + " not found");
    }

    /**
     * Ищет в системе все классы моделей, помеченные аннотацией, вместе с их зависимостями
     *
     * @return Карта моделей
     * @throws ConfigurationException
     */
    private Map<String, ModelEntry> lookupModels() throws ConfigurationException {
        // Keyed by annotation value; two classes with the same id leave only the one scanned last.
        Map<String, ModelEntry> result = new HashMap<String, ModelEntry>();

        try {
            ClassPath cp = ClassPath.from(ClassLoader.getSystemClassLoader());
            for (ClassPath.ClassInfo ci : cp.getAllClasses()) {
                // Only classes on the system class loader, in packages starting with
                // net.garvetra.tso.ui, are scanned.
                if (!ci.getPackageName().startsWith("net.garvetra.tso.ui"))
                    continue;

                // Class.forName also initializes the class, so static initializers of every class
                // in these packages run here.
                Class<?> clazz = Class.forName(ci.getName());

                if (!clazz.isAnnotationPresent(net.garvetra.tso.ui.annotations.UiModel.class))
                    continue;

                Main.logger.debug("UI model class: {}", clazz.getName());

                net.garvetra.tso.ui.annotations.UiModel annotation = clazz.getAnnotation(net.garvetra.tso.ui.annotations.UiModel.class);
                String modelId = annotation.value();

                Constructor<?>[] constructors = clazz.getConstructors();
                // getConstructors lists only public constructors, so a model class needs exactly
                // one public constructor.
                if (constructors.length != 1)
                    throw new ConfigurationException("Class " + clazz.getName() + " has more than one constructor!");

                Constructor<?> constructor = constructors[0];

                List<String> dependencies = new ArrayList<String>();
                // Dependency ids are recorded in parameter order, which createModel relies on to
                // line arguments up with parameters.
                for (Class<?> arg : constructor.getParameterTypes()) {
                    if (!arg.isAnnotationPresent(net.garvetra.tso.ui.annotations.UiModel.class))
                        throw new ConfigurationException("Class " + clazz.getName() + " depends on not a model");

                    dependencies.add(arg.getAnnotation(net.garvetra.tso.ui.annotations.UiModel.class).value());
                }

                result.put(modelId, new ModelEntry(modelId, clazz, dependencies));
            }
        } catch (IOException | ClassNotFoundException e) {
            // Covers failures to read the classpath and classes that cannot be loaded.
            throw new ConfigurationException("Error scanning classes!", e);
        }

        return result;
    }


    /**
     * Собирает модели из классов и из конфига (как правило, это сервисные модели) и создает их
     */
    public void createModels() throws ConfigurationException {
        Map<String, ModelEntry> modelEntries = lookupModels();

        // put replaces any scanned entry with the same id, so config declarations take precedence.
        for (XmlUiModel m : UiResources.getModels()) {
            List<String> dependencies = new ArrayList<String>();
            if (m.getDependencies() != null) {
                for (XmlUiModelDependency d : m.getDependencies())
                    dependencies.add(d.getId());
            }

            try {
                modelEntries.put(m.getId(), new ModelEntry(m.getId(), Class.forName(m.getClassName()), dependencies));
            } catch (ClassNotFoundException e) {
                throw new ConfigurationException("Error loading class " + m.getClassName());
            }
        }


        // Создаем модели вместе с их зависимостями
        for (ModelEntry m : modelEntries.values()) {
            // An entry may already have an instance because an earlier createModel built it as a
            // dependency; skipping it avoids a second instance.
            if (m.instance == null)
                createModel(modelEntries, m);
        }

        // Publishes only after every model is created, so no partially built set ever reaches the
        // shared map.
        for (ModelEntry m : modelEntries.values())
            models.put(m.id, m.instance);
    }

    /**
     * Создает модель, при необходимости, создавая все ее зависимости
     *
     * @param modelEntries параметры всех моделей
     * @param m            описатель создаваемой модели
     * @return ссылка на созданную модель
     * @throws ConfigurationException
     */
    private UiModel createModel(Map<String, ModelEntry> modelEntries, ModelEntry m) throws ConfigurationException {
        try {
            Constructor<?> constructor = null;

            // Chooses the first public constructor whose parameter count equals the number of
            // dependencies; parameter types are not compared, and getConstructors has no set
            // order.
            for (Constructor<?> c : m.clazz.getConstructors()) {
                if (c.getParameterTypes().length == m.dependencies.size()) {
                    constructor = c;
                    break;
                }
            }

            if (constructor == null)
                throw new ConfigurationException("Cannot create model " + m.id + ": no suitable constructor");

            Object[] args = new Object[constructor.getParameterTypes().length];

            // Dependency i fills parameter i: with dependencies ["a", "b"], args[0] is model a and
            // args[1] is model b.
            for (int i = 0; i < args.length; i++) {
                if (!modelEntries.containsKey(m.dependencies.get(i)))
                    throw new ConfigurationException("Parent model " + m.dependencies.get(i) + " for model " + m.id + " not found");

                UiModel superModel = modelEntries.get(m.dependencies.get(i)).instance;

                // A null instance means the dependency is not built yet, so it is created
                // recursively before being passed in.
                if (superModel == null)
                    superModel = createModel(modelEntries, modelEntries.get(m.dependencies.get(i)));

                args[i] = superModel;
            }

            // Exceptions thrown inside the model constructor arrive wrapped in
            // InvocationTargetException and become a ConfigurationException below.
            UiModel o = (UiModel) constructor.newInstance(args);
            // Storing the instance in the shared entry marks the model as built, so later lookups
            // reuse it instead of creating another.
            modelEntries.get(m.id).instance = o;

            if (ModelDataListener.class.isAssignableFrom(m.clazz)) {
            }

            // Injection happens after construction, so constructors cannot use these fields;
            // getDeclaredFields skips fields inherited from superclasses.
            for (Field f : m.clazz.getDeclaredFields()) {
                if (f.isAnnotationPresent(UiAutowire.class)) {
                    Object service = Main.findService(f.getType());
                    if (service == null) {
                        throw new ConfigurationException(String.format("Couldn't find service of model '%s' for field %s.%s",
                                f.getType().getName(), f.getDeclaringClass().getSimpleName(), f.getName()));
                    }
                    Utils.setPrivelegedValue(o, f, service);
                }
            }

            return o;

        } catch (InstantiationException | IllegalAccessException | ClassCastException | IllegalArgumentException | InvocationTargetException e) {
            throw new ConfigurationException("Error creating model " + m.id, e);
        }
    }

    /**
     * Описатель модели
     *
     */
    private static class ModelEntry {
        private String id;
        private Class<?> clazz;
        /**
         * Null until createModel builds the model; createModels uses that null to tell which
         * models are still to create.
         */
        private UiModel instance;
        /**
         * Ordered ids of the models passed to the constructor, one per parameter.
         */
        private List<String> dependencies;

        public ModelEntry(String id, Class<?> clazz, List<String> dependencies) {
            this.id = id;
            this.clazz = clazz;
            this.dependencies = dependencies;
        }
    }
}
