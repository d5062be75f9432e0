// Stand-in for Forge's ScreenEvent: only the members the mod calls.
package net.minecraftforge.client.event;

import java.util.List;

import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public abstract class ScreenEvent extends Event {
    private final Screen screen;

    protected ScreenEvent(Screen screen) {
        this.screen = screen;
    }

    public Screen getScreen() {
        return screen;
    }

    public abstract static class Init extends ScreenEvent {
        private final List<GuiEventListener> listenerList;

        protected Init(Screen screen, List<GuiEventListener> listenerList) {
            super(screen);
            this.listenerList = listenerList;
        }

        public List<GuiEventListener> getListenersList() {
            return List.copyOf(listenerList);
        }

        public static class Post extends Init {
            public Post(Screen screen, List<GuiEventListener> listenerList) {
                super(screen, listenerList);
            }
        }
    }

    /**
     * Carries only the screen; Forge's Render events also give the GuiGraphics, mouse position and
     * partial tick.
     */
    public abstract static class Render extends ScreenEvent {
        protected Render(Screen screen) {
            super(screen);
        }

        @Cancelable
        public static class Pre extends Render {
            public Pre(Screen screen) {
                super(screen);
            }
        }

        public static class Post extends Render {
            public Post(Screen screen) {
                super(screen);
            }
        }
    }

    public static class Closing extends ScreenEvent {
        public Closing(Screen screen) {
            super(screen);
        }
    }
}
