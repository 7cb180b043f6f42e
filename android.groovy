// Puts each AAR's classes.jar on the class path and links the app's and the AARs' resources with aapt.
// Compiles src/main/java less the pom's excluded.sources, plus the library stand-ins in stubs/src;
// the server stand-ins in stubs/server join the test sources.
import java.util.zip.ZipFile
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def out = new File(project.build.directory, 'android')
def javaSrc = new File(project.basedir, 'src/main/java')
def kept = new File(out, 'java')
def excluded = (project.properties['excluded.sources'] ?: '').readLines()*.trim().findAll { it && !it.startsWith('#') }
kept.deleteDir()
javaSrc.eachFileRecurse(groovy.io.FileType.FILES) { f ->
    def rel = javaSrc.toPath().relativize(f.toPath()).toString()
    if (!excluded.any { rel == it || (it.endsWith('/') && rel.startsWith(it)) }) {
        def t = new File(kept, rel)
        t.parentFile.mkdirs()
        t.bytes = f.bytes
    }
}
project.compileSourceRoots.remove(javaSrc.path)
project.addCompileSourceRoot(kept.path)
project.addCompileSourceRoot(new File(project.basedir, 'stubs/src').path)
// the pom's objectbox-jvm profile (Arm: no native ObjectBox library) compiles the ObjectBox stand-in
def standin = project.properties['objectbox.standin'] == 'true', mode = new File(out, 'objectbox-standin')
if (standin) project.addCompileSourceRoot(new File(project.basedir, 'stubs/objectbox').path)
// classes built against the other one of the two would stay: a switch starts them afresh
if (!mode.exists() || mode.text != "$standin") { new File(project.build.outputDirectory).deleteDir(); new File(project.build.testOutputDirectory).deleteDir() }
mode.parentFile.mkdirs()
mode.text = "$standin"
project.addTestCompileSourceRoot(new File(project.basedir, 'stubs/server').path)
def res = [], packages = []
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(out, "aar/${a.groupId}.${a.artifactId}")
    if (!dir.exists()) {
        def zip = new ZipFile(a.file)
        zip.entries().each { e ->
            def f = new File(dir, e.name)
            if (e.directory) { f.mkdirs() } else { f.parentFile.mkdirs(); f.withOutputStream { it << zip.getInputStream(e) } }
        }
        zip.close()
    }
    // aapt reads the older resource syntax: ids as items, nothing past the framework's API 29
    def r = new File(dir, 'res')
    if (r.list()) {
        r.eachDirMatch(~/.*-v(3\d)(-.*)?/) { it.deleteDir() }
        r.eachFileRecurse { f ->
            if (f.name.endsWith('.xml')) f.text = f.text.replaceAll(/<id name=/, '<item type="id" name=')
                    .replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
                    .replace('android:lStar', 'android_lStar')
                    .replaceAll(/<attr format="[^"]*" name="android:/, '<attr name="android:')
        }
        res << new File(dir, 'res').path
        packages << new groovy.xml.XmlSlurper().parse(new File(dir, 'AndroidManifest.xml')).'@package'.text()
    }
    // Maven puts no AAR on a class path: its classes.jar stands in for it
    a.file = new File(dir, 'classes.jar')
    a.artifactHandler = new DefaultArtifactHandler(type: 'aar', extension: 'jar', addedToClasspath: true)
}
def gen = new File(out, 'gen')
def apk = new File(out, 'resources.ap_')
def manifest = new File(project.basedir, 'src/main/AndroidManifest.xml')
def cmd = ['aapt', 'package', '-f', '--auto-add-overlay', '--no-version-vectors', '-M', manifest.path,
           '-I', '/usr/share/android-framework-res/framework-res.apk',
           '-S', new File(project.basedir, 'src/main/res').path] + res.collectMany { ['-S', it] } +
          ['-J', out.path, '-F', apk.path]
def p = cmd.execute()
def err = new StringBuffer()
p.consumeProcessErrorStream(err)
p.inputStream.text
if (p.waitFor() != 0) throw new IllegalStateException("aapt failed: " + err)
// aapt writes one R.java; each AAR's package gets a copy, unless the sources already hold its R
def own = new groovy.xml.XmlSlurper().parse(manifest).'@package'.text()
def r = new File(out, 'R.java').text
// the first commit's R.java keeps its values: every id aapt gave a resource it names must match
def fields = { String text ->
    def m = [:], cls = null
    text.eachLine { l ->
        def c = (l =~ /static final class (\w+)/); if (c.find()) cls = c.group(1)
        def f = (l =~ /static (?:final )?int (\w+) ?= ?(0x[0-9a-fA-F]+|-?\d+);/)
        if (f.find()) m["${cls}.${f.group(1)}"] = Long.decode(f.group(2)) & 0xffffffffL
    }
    m
}
def given = fields(new File(javaSrc, own.replace('.', '/') + '/R.java').text), made = fields(r)
def differ = given.findAll { k, v -> made.containsKey(k) && made[k] != v }.collect { k, v -> "$k: R.java ${v} aapt ${made[k]}" }
if (differ) throw new IllegalStateException("resource ids differ from R.java (pin them in res/values/public.xml):\n" + differ.join('\n'))
(packages - own).unique().each { pkg ->
    def path = pkg.replace('.', '/') + '/R.java'
    if (!new File(javaSrc, path).exists()) {
        def f = new File(gen, path)
        f.parentFile.mkdirs()
        f.text = r.replaceFirst(/package [\w.]+;/, "package ${pkg};")
    }
}
project.addCompileSourceRoot(gen.path)
def cfg = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
cfg.text = "android_resource_apk=${apk.path}\nandroid_merged_manifest=${manifest.path}\nandroid_custom_package=${own}\n"
