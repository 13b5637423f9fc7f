/*
 * Converts between RecordType values and spinner positions 0 to 4, in the order vital signs, ECG,
 * prenatal, EFM, partograph. The two methods hold the same order by hand, so a change to one needs
 * the same change to the other.
 */
package ph.cylavel.rxbox.enai3c;

import ph.cylavel.rxbox.model.RecordType;

public class LookupSpinnerRecordType {
    public static RecordType getEnum(Integer position)
    {
        RecordType enum_type = null;

        // Unboxing a null position here throws NullPointerException, and a position outside 0 to 4
        // returns null.
        switch(position){
            case 0: enum_type = RecordType.VITAL_SIGNS;
                break;
            case 1: enum_type = RecordType.ECG;
                break;
            case 2: enum_type = RecordType.PRENATAL;
                break;
            case 3: enum_type = RecordType.EFM;
                break;
            case 4: enum_type = RecordType.PARTOGRAPH;
                break;
        }
        return enum_type;

    }

    public static Integer getPosition(RecordType type)
    {
        // Starts as null, so a null or unmatched type returns null rather than a default position.
        Integer ret = null;
        if (type == RecordType.VITAL_SIGNS)
            ret = 0;
        else if (type == RecordType.ECG)
            ret = 1;
        else if (type == RecordType.PRENATAL)
            ret = 2;
        else if (type == RecordType.EFM)
            ret = 3;
        else if (type == RecordType.PARTOGRAPH)
            ret = 4;

        return ret;
    }

}
