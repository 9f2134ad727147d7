// Stand-in for the host platform's message types: only the members this project calls.
package kd.bos.form;

public enum MessageTypes {
    Default
}
