/*
 * Wraps a set of member renders so they act as one filter stage. A texture from outside goes to
 * every input render. A texture arriving from an output render sets the group's size and is passed
 * on to the group's own targets, with this group as producer. allRenders holds each member once
 * and is the list that destroy, reInitialize and setRenderSize walk; the input and output lists
 * only steer routing.
 */
package com.weibo.lib.render.extra;

import com.weibo.lib.glcore.FilterRender;
import com.weibo.lib.glcore.GLRender;
import com.weibo.lib.glcore.OnTextureAcceptableListener;

import java.util.ArrayList;
import java.util.List;

public class GroupFilterRender extends FilterRender {

    protected final List<GLRender> allRenders = new ArrayList<>();
    protected final List<GLRender> inputRenders = new ArrayList<>();
    protected final List<GLRender> outputRenders = new ArrayList<>();

    @Override
    public void destroy() {
        super.destroy();
        synchronized (allRenders) {
            for (GLRender render : allRenders) {
                render.destroy();
            }
        }
    }

    @Override
    public void reInitialize() {
        synchronized (allRenders) {
            for (GLRender render : allRenders) {
                render.reInitialize();
            }
        }
    }

    @Override
    public void setRenderSize(int width, int height) {
        synchronized (allRenders) {
            for (GLRender render : allRenders) {
                render.setRenderSize(width, height);
            }
        }
    }

    @Override
    public void onTextureAcceptable(final int textureId, final GLRender producer) {
        setRenderState(renderingState);
        // The producer's identity alone picks the route. A render registered as both input and
        // output is therefore always handled as an output here.
        if (outputRenders.contains(producer)) {
            setWidth(producer.getWidth());
            setHeight(producer.getHeight());
            synchronized (targets) {
                for (OnTextureAcceptableListener listener : targets) {
                    listener.onTextureAcceptable(textureId, this);
                }
            }
        } else {
            synchronized (inputRenders) {
                for (GLRender render : inputRenders) {
                    render.onTextureAcceptable(textureId, producer);
                }
            }
        }
        setRenderState(renderedState);
        onRenderFinished();

    }

    public void addRender(GLRender renderer) {
        synchronized (allRenders) {
            if (!(allRenders.contains(renderer))) {
                allRenders.add(renderer);
            }
        }
    }

    /**
     * The input list keeps duplicates, so a render added twice receives each texture twice, while
     * allRenders still holds it once. This locks inputRenders and then allRenders inside
     * addRender.
     */
    public void addInputRender(GLRender renderer) {
        synchronized (inputRenders) {
            inputRenders.add(renderer);
            addRender(renderer);
        }
    }

    public void addOutputRender(GLRender renderer) {
        synchronized (outputRenders) {
            outputRenders.add(renderer);
            addRender(renderer);
        }
    }

    /**
     * Returns the live list. Iterate it while holding a lock on the list itself, as the methods
     * above do.
     */
    public List<GLRender> getAllRenders() {
        return allRenders;
    }
}
