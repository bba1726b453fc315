import javax.microedition.lcdui.Graphics;

public final class CreditsScene extends org.lorrarix.j2me.engine.a {
    private org.lorrarix.j2me.engine.b canvas = org.lorrarix.j2me.engine.b.a();
    private org.lorrarix.j2me.util.b timer;

    public CreditsScene() {
        this.timer = new org.lorrarix.j2me.util.b(3000L);
    }

    public final int b() {
        // Nothing to load, so zero loading steps and c() has no work.
        return 0;
    }

    public final boolean c() {
        return true;
    }

    public final void a() {
        this.timer.a();
    }

    public final void a(Graphics graphics) {
        if (this.timer.d() == 0L) {
            this.canvas.g();
        } else {
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.canvas.a_2, this.canvas.b);
            graphics.setColor(0xFFFFFF);
            // Anchor 65 is HCENTER|BASELINE; the two lines sit 15 px above and below d.
            graphics.drawString("\u611f\u8c22\u60a8\u652f\u6301", this.canvas.c, this.canvas.d - 15, 65);
            graphics.drawString("\u793a\u4f8b\u5de5\u4f5c\u5ba4", this.canvas.c, this.canvas.d + 15, 65);
        }
    }

    public final void e() {
    }
}
