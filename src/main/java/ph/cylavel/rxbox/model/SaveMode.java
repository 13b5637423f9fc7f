package ph.cylavel.rxbox.model;

//enum class for SaveMode are: SAVE, IDENTIFY
public enum SaveMode
{
    /**
     * Declaration order fixes ordinal(): SAVE is 0, IDENTIFY is 1.
     */
    SAVE,
    IDENTIFY
}
