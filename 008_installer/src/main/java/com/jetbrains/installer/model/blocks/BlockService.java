/*
 * Builds the installer's output properties from the configuration blocks registered in the Spring
 * context and writes them to disk. getBlocks picks the beans whose factory methods carry either
 * DumpOnUpgrade or DumpOnInstall, and keeps those that implement DumpableBlock. dump has every
 * chosen block write into one shared Properties object. persist then adds the
 * "wizard.configuration.finished" marker. If the target file already exists, it loads that file
 * and passes it to copyProperties together with the new values, and it saves the result with keys
 * sorted so that the marker comes last.
 */
package com.jetbrains.installer.model.blocks;

import com.jetbrains.installer.model.WizardBackendConfig;
import com.jetbrains.service.util.ConfiguratorUtils;

import java.io.File;
import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.ServletContext;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.stereotype.Component;

@Component
public class BlockService {

    @Autowired
    ConfigurableApplicationContext applicationContext;

    @Autowired
    ServletContext servletContext;

    @Autowired
    WizardBackendConfig wizardBackendConfig;

    /**
     * Sorts the view it gives of its keys: any code that walks them through keySet or keys sees
     * them in PropertyComparator order. keySet returns an unmodifiable sorted copy and keys
     * returns an enumeration over a copy, so neither reflects later changes to the table.
     */
    class SortedStringProperties extends Properties
    {
        @Override
        @NotNull
        public synchronized Set<Object> keySet() {
            final Set<Object> set = new TreeSet<Object>(new PropertyComparator());
            set.addAll(super.keySet());
            return Collections.unmodifiableSet(set);
        }

        @Override
        @NotNull
        public synchronized Enumeration<Object> keys() {
            final Set<Object> set = new TreeSet<Object>(new PropertyComparator());
            set.addAll(super.keySet());
            return Collections.enumeration(set);
        }
    }

    /**
     * Puts "wizard.configuration.finished" after every other key and orders the remaining keys by
     * natural String order. For example, compare("zzz", "wizard.configuration.finished") returns
     * -1, so the marker still sorts last. Any key that is not a String makes the final cast throw
     * ClassCastException.
     */
    class PropertyComparator implements Comparator<Object> {
        @Override
        public int compare(@NotNull Object p1, @NotNull Object p2) {
            String lastPropertyName = "wizard.configuration.finished";
            if (lastPropertyName.equals(p1)) {
                return lastPropertyName.equals(p2) ? 0 : 1;
            }
            if (lastPropertyName.equals(p2)) {
                return -1;
            }
            return ((String) p1).compareTo((String) p2);
        }
    }

    public Properties persist(Collection<DumpableBlock> dumpableBlocks) {
        Properties properties = dump(dumpableBlocks);

        // Without the init parameter, the relative name "bundle.installer.properties" is resolved
        // against the process working directory.
        String outputFilePath = servletContext.getInitParameter("jetbrains.installer.output");
        File file = new File(outputFilePath != null ? outputFilePath : "bundle.installer.properties");

        storePropertiesInFile(properties, file);

        // The returned object is the one storePropertiesInFile changed, so it also holds the
        // "wizard.configuration.finished" = "true" entry.
        return properties;
    }

    @NotNull
    public Properties dump(Collection<DumpableBlock> dumpableBlocks) {
        Properties properties = new Properties();
        // All blocks write into the same object in the collection's iteration order, so a later
        // block overwrites any key an earlier block set.
        for(DumpableBlock dumpableBlock : dumpableBlocks) {
            dumpableBlock.dump(properties, wizardBackendConfig);
        }
        return properties;
    }

    private void storePropertiesInFile(Properties newProperties, File file) {

        // The marker is added before the existing-file branch, so both branches receive it, and it
        // also changes the caller's Properties object.
        newProperties.put("wizard.configuration.finished", Boolean.TRUE.toString());

        Properties propertiesToStore = newProperties;
        // When the file exists, the properties loaded from it, not newProperties, are the set that
        // gets saved after copyProperties runs.
        if (file.exists()) {
            propertiesToStore = ConfiguratorUtils.loadPropertiesFile(file);
            ConfiguratorUtils.copyProperties(newProperties, propertiesToStore);
        }
        // Copying into SortedStringProperties gives the saved file a stable key order with the
        // finished marker at the end.
        final Properties sortedProperties = new SortedStringProperties();
        sortedProperties.putAll(propertiesToStore);
        ConfiguratorUtils.savePropertiesFile(file, sortedProperties, "");
    }

    @NotNull
    private Map<String, Object> getBeansCreatedByMethodsWithAnnotation(Class<? extends Annotation> annotation) {

        Map<String, Object> result = new HashMap<String, Object>();

        ConfigurableListableBeanFactory beanFactory = applicationContext.getBeanFactory();

        String[] beanDefinitionNames = applicationContext.getBeanDefinitionNames();

        for (String beanName : beanDefinitionNames) {

            BeanDefinition beanDefinition = beanFactory.getBeanDefinition(beanName);

            String factoryMethodName = beanDefinition.getFactoryMethodName();
            String factoryBeanName = beanDefinition.getFactoryBeanName();

            if (factoryBeanName != null && factoryMethodName != null) {
                try {
                    if (AnnotationUtils.findAnnotation(
                            applicationContext.getBean(factoryBeanName).getClass().
                                    getDeclaredMethod(factoryMethodName), annotation
                    ) != null) {
                        result.put(beanName, applicationContext.getBean(beanName));
                    }
                } catch (NoSuchMethodException ignored) {
                }
            }
        }
        return result;
    }

    @NotNull
    public List<DumpableBlock> getBlocks(boolean isUpgrade) {
        ArrayList<DumpableBlock> result = new ArrayList<DumpableBlock>();
        Map<String, Object> annotatedBeans = getBeansCreatedByMethodsWithAnnotation(isUpgrade ? DumpOnUpgrade.class : DumpOnInstall.class);
        for(Object annotatedBean : annotatedBeans.values()){
            if (annotatedBean instanceof DumpableBlock) {
                result.add((DumpableBlock) annotatedBean);
            }
        }
        return result;
    }
}
