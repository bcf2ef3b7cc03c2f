package pt.ano.anoprocess.util;

/**
 * Guarda um valor que pode ser alterado por quem o recebe.
 */
public class Holder<T> {

    private T value;

    public Holder(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
