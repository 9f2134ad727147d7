// Stand-in for the host platform's message box results: only the members this project calls.
package kd.bos.form;

public enum MessageBoxResult {
    None, OK, Cancel, Abort, Retry, Ignore, Yes, No
}
