/*
 * Custom View that, on every draw pass, has each ParticleAnimator in its particles list paint
 * itself onto the canvas. The explosion listener is only stored.
 */
package com.fentedex.netmaster.manager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class ExplosionField extends View {
    private List<ParticleAnimator> particles = new ArrayList<>();
    private OnExplosionListener explosionListener;

    public ExplosionField(Context context) {
        super(context);
    }

    public interface OnExplosionListener {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Particles are drawn in list order, so later ones paint over earlier ones.
        for (ParticleAnimator particle : particles) {
            particle.draw(canvas);
        }
    }

    public void setOnExplosionListener(OnExplosionListener explosionListener) {
        this.explosionListener = explosionListener;
    }
}
