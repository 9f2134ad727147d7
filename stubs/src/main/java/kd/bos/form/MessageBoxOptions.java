// Stand-in for the host platform's message box options: only the members this project calls.
package kd.bos.form;

public enum MessageBoxOptions {
    OK, OKCancel, YesNo
}
