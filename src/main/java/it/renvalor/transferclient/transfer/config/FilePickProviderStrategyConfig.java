package it.renvalor.transferclient.transfer.config;

import it.renvalor.transferclient.event.EventNotifier;
import it.renvalor.transferclient.exception.MissingPropertyException;
import it.renvalor.transferclient.filepick.ElementPickingStrategy;
import it.renvalor.transferclient.properties.Properties;
import it.renvalor.transferclient.properties.PropertiesHelper;
import it.renvalor.transferclient.properties.Property;

import java.util.Set;

/**
 * A base {@link TransferStrategyConfig} implementation. It utilizes an
 * {@link EventNotifier} and a {@link Property}.
 * The {@link EventNotifier} is useful to convey messages regarding the operations it performs.
 * The {@link Property} is a property which decides which {@link ElementPickingStrategy}s this class will provide.
 *
 */
public abstract class FilePickProviderStrategyConfig implements TransferStrategyConfig {

    /**
     * Names the property that lists the picking strategy classes. Each subclass fixes it in its
     * constructor.
     */
    private Property filePickStrategiesProperty;
    protected EventNotifier eventNotifier;

    public FilePickProviderStrategyConfig(EventNotifier eventNotifier, Property filePickStrategiesProperty) {
        this.eventNotifier = eventNotifier;
        this.filePickStrategiesProperty = filePickStrategiesProperty;
    }

    @Override
    public Set<ElementPickingStrategy> getFilePickStrategies(Properties properties) throws MissingPropertyException {
        // Every class listed in the property is instantiated through a (Properties, EventNotifier)
        // constructor. All instances receive the same properties and notifier. A missing property
        // may surface as MissingPropertyException.
        return PropertiesHelper.loadInstancesOf(properties, ElementPickingStrategy.class,
                filePickStrategiesProperty, new Class[]{Properties.class, EventNotifier.class},
                new Object[]{properties, eventNotifier});
    }

}
