package inform.general;

/**
 * Hook for classes that need to be notified once the properties are initialized.
 *
 */
public interface PropertiesInitializedListener {
    /**
     *
     * callback will be triggered if properties are initialized.
     */
    void propertiesInitialized();
}
