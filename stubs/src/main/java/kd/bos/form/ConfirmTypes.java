// Stand-in for the host platform's confirm types: only the members this project calls.
package kd.bos.form;

public enum ConfirmTypes {
    Default
}
