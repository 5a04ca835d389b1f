// Tient lieu du lancement de l'application sur un téléphone : démarre le serveur local, installe
// l'appareil, ouvre MainActivity dans Robolectric, enregistre l'écran (target/ecran.png) et affiche ses textes.
// Lancement : mvn -B test -Dtest=Demarrage -Dsurefire.failIfNoSpecifiedTests=false
package stubs

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mivilin.agentdepot.ui.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h851dp-xhdpi")
class Demarrage {

    @Test
    fun demarrer() {
        val url = ServeurApi.demarrer()
        println("Serveur local : $url")
        val app = ApplicationProvider.getApplicationContext<Application>()
        Appareil.installer(app)
        Appareil.autoriser(app)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            // Laisse l'écran se poser : boucle principale + réponses du serveur (5 s).
            repeat(50) {
                // Robolectric's main looper does not run by itself as on a phone. idleFor advances
                // its fake clock by 100 ms and runs what became due, while the real 100 ms sleep
                // gives the server threads wall time to answer, so 50 rounds give both clocks
                // about 5 s.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                Thread.sleep(100)
            }
            scenario.onActivity { activite ->
                val vue = activite.window.decorView
                val image = Bitmap.createBitmap(vue.width, vue.height, Bitmap.Config.ARGB_8888)
                vue.draw(Canvas(image))
                val fichier = File("target/ecran.png").absoluteFile
                fichier.parentFile.mkdirs()
                fichier.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Écran enregistré : $fichier (${image.width} x ${image.height})")
                println("Textes à l'écran :")
                textes(vue).forEach { println("  $it") }
            }
        }
    }

    /** Textes de l'arbre sémantique Compose (textes, champs, descriptions), dans l'ordre de l'arbre. */
    private fun textes(v: View): List<String> {
        val racines = mutableListOf<ViewRootForTest>()
        fun chercher(x: View) {
            if (x is ViewRootForTest) racines += x
            if (x is ViewGroup) for (i in 0 until x.childCount) chercher(x.getChildAt(i))
        }
        chercher(v)
        val sortie = mutableListOf<String>()
        fun parcourir(n: SemanticsNode) {
            val c = n.config
            c.getOrNull(SemanticsProperties.Text)?.forEach { sortie += it.text }
            c.getOrNull(SemanticsProperties.EditableText)?.let { sortie += "[champ] ${it.text}" }
            c.getOrNull(SemanticsProperties.ContentDescription)?.forEach { sortie += "[image] $it" }
            n.children.forEach(::parcourir)
        }
        racines.forEach { parcourir(it.semanticsOwner.unmergedRootSemanticsNode) }
        return sortie
    }
}
