// Stand-in for the host platform's basedata detail listener: only the members this project calls.
package kd.bos.form.field.events;

public interface BeforeF7ViewDetailListener {
    void beforeF7ViewDetail(BeforeF7ViewDetailEvent evt);
}
