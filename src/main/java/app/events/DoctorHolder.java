/*
 * Wraps one Doctor entity, set in the constructor and returned by getDoctor.
 */
package app.events;

import com.prirorio.esysta.entity.Doctor;

public class DoctorHolder {

    private Doctor doctor;

    public DoctorHolder(Doctor doctor) {
        this.doctor = doctor;
    }

    public Doctor getDoctor() {
        return doctor;
    }
}
