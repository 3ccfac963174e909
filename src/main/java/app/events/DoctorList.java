/*
 * Carries a list of Doctor entities; the caller's ArrayList is stored and returned by reference,
 * so changes to it show through getDoctors.
 */
package app.events;

import com.prirorio.esysta.entity.Doctor;

import java.util.ArrayList;

public class DoctorList {

    private final ArrayList<Doctor> doctors;

    public DoctorList(ArrayList<Doctor> doctors) {
        this.doctors = doctors;
    }

    public ArrayList<Doctor> getDoctors() {
        return doctors;
    }
}
