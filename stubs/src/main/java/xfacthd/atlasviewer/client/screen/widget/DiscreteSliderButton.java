// Stand-in for AtlasViewer's stepped slider: steps 0..maxStep, each change handed to the screen.
package xfacthd.atlasviewer.client.screen.widget;

import java.util.function.IntConsumer;

import net.minecraft.client.gui.components.AbstractWidget;

public class DiscreteSliderButton extends AbstractWidget {
    private final IntConsumer onChange;
    private int maxStep;
    private int step;

    public DiscreteSliderButton(int maxStep, IntConsumer onChange) {
        this.maxStep = maxStep;
        this.onChange = onChange;
    }

    public int getStep() {
        return step;
    }

    public int getMaxStep() {
        return maxStep;
    }

    public void setMaxStep(int maxStep) {
        this.maxStep = maxStep;
    }

    /** Clamped to 0..maxStep; notify hands the step to the screen. */
    public void setStep(int step, boolean notify) {
        this.step = Math.max(0, Math.min(step, maxStep));
        if (notify) {
            onChange.accept(this.step);
        }
    }
}
