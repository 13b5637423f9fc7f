/*
 * Converts between Sex values and spinner positions, in the order female, male, unknown;
 * getPosition and getEnum undo each other for those three values.
 */
package ph.cylavel.rxbox.enai3c;

import ph.cylavel.rxbox.model.Sex;

public class LookupSpinnerPatientSex {

    public static Integer getPosition(Sex sex)
    {
        // Starts at 0, so a null or unmatched Sex also lands on the female position.
        int position = 0;
        if(sex == Sex.FEMALE)
        {
            position = 0;
        }
        else if(sex == Sex.MALE)
        {
            position = 1;
        }
        else if(sex == Sex.UNKNOWN)
        {
            position = 2;
        }

        return position;
    }

    public static Sex getEnum(Integer position)
    {
        Sex enum_type = null;

        // Switching on the Integer unboxes it, so a null position throws NullPointerException; a
        // position outside 0 to 2 leaves the result null.
        switch(position){
            case 0: enum_type = Sex.FEMALE;
                break;
            case 1: enum_type = Sex.MALE;
                break;
            case 2: enum_type = Sex.UNKNOWN;
                break;
        }
        return enum_type;
    }
}
