/* Stand-in for the agent's weaver, the host's part that makes the plug-in run. Its argument is the
 * plug-in, a classes directory or a jar (a jar is also added to the class path). Each class marked
 * @Weaving is merged into the loaded class of the same name: a weave method replaces the method of
 * the same name and descriptor, whose body stays as name$origin and runs at OriginMethod.call();
 * a weave constructor's body runs at the end of the constructor of the same descriptor; fields and
 * methods the class lacks are added. Abstract weave methods, and weave constructors with no such
 * constructor, are left out. Frames stay as javac wrote them, so no class is loaded to weave. */
package valvadex.agent;

import static org.objectweb.asm.Opcodes.*;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

public class Weaver implements ClassFileTransformer {
	private static final String WEAVING = "Lvalvadex/agent/api/weaving/Weaving;";
	private static final String ORIGIN = "valvadex/agent/api/weaving/OriginMethod";
	private final Map<String, ClassReader> weaves = new ConcurrentHashMap<>();

	public static void premain(String plugin, Instrumentation inst) throws IOException {
		Weaver weaver = new Weaver();
		File file = new File(plugin);
		if (file.isDirectory()) {
			try (Stream<Path> paths = Files.walk(file.toPath())) {
				for (Path path : paths.filter(p -> p.toString().endsWith(".class")).collect(Collectors.toList()))
					weaver.add(new ClassReader(Files.readAllBytes(path)));
			}
		} else {
			JarFile jar = new JarFile(file);
			for (JarEntry entry : Collections.list(jar.entries()))
				if (entry.getName().endsWith(".class"))
					weaver.add(new ClassReader(jar.getInputStream(entry)));
			inst.appendToSystemClassLoaderSearch(jar);
		}
		inst.addTransformer(weaver);
	}

	private void add(ClassReader reader) {
		ClassNode node = node(reader);
		List<AnnotationNode> annotations = new ArrayList<>();
		if (node.visibleAnnotations != null)
			annotations.addAll(node.visibleAnnotations);
		if (node.invisibleAnnotations != null)
			annotations.addAll(node.invisibleAnnotations);
		if (annotations.stream().anyMatch(a -> a.desc.equals(WEAVING)))
			weaves.put(node.name, reader);
	}

	private static ClassNode node(ClassReader reader) {
		ClassNode node = new ClassNode();
		reader.accept(node, 0);
		return node;
	}

	public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain,
			byte[] bytes) {
		ClassReader weave = weaves.get(name);
		if (weave == null)
			return null;
		try {
			ClassNode target = node(new ClassReader(bytes));
			merge(node(weave), target);
			ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
			target.accept(writer);
			Logger.println("weaver", "woven " + name);
			return writer.toByteArray();
		} catch (Throwable t) {
			Logger.println("weaver", "cannot weave " + name + ": " + t);
			return null;
		}
	}

	private static void merge(ClassNode weave, ClassNode target) {
		for (FieldNode field : weave.fields) {
			if (target.fields.stream().noneMatch(f -> f.name.equals(field.name))) {
				// Set by a weave constructor, which runs outside the target's constructor.
				field.access &= ~ACC_FINAL;
				target.fields.add(field);
			}
		}
		for (MethodNode method : weave.methods) {
			if ((method.access & ACC_ABSTRACT) != 0)
				continue;
			MethodNode origin = target.methods.stream()
					.filter(m -> m.name.equals(method.name) && m.desc.equals(method.desc)).findFirst().orElse(null);
			if (method.name.equals("<init>")) {
				if (origin != null)
					weaveConstructor(weave, target, method, origin);
			} else if (origin == null) {
				target.methods.add(method);
			} else {
				method.access = origin.access;
				method.signature = origin.signature;
				method.exceptions = origin.exceptions;
				origin.name += "$origin";
				origin.access = origin.access & ~(ACC_PUBLIC | ACC_PROTECTED) | ACC_PRIVATE;
				for (AbstractInsnNode insn : method.instructions.toArray()) {
					if (insn instanceof MethodInsnNode && ((MethodInsnNode) insn).owner.equals(ORIGIN)) {
						InsnList call = call(target, origin);
						if (Type.getReturnType(origin.desc) == Type.VOID_TYPE)
							call.add(new InsnNode(ACONST_NULL));
						method.instructions.insert(insn, call);
						method.instructions.remove(insn);
					}
				}
				target.methods.add(method);
			}
		}
	}

	/** The body after super(...) becomes a private method, called before each return of origin. */
	private static void weaveConstructor(ClassNode weave, ClassNode target, MethodNode method, MethodNode origin) {
		for (AbstractInsnNode insn : method.instructions.toArray()) {
			if (insn.getOpcode() >= 0)
				method.instructions.remove(insn);
			if (insn.getOpcode() == INVOKESPECIAL && ((MethodInsnNode) insn).owner.equals(weave.superName)
					&& ((MethodInsnNode) insn).name.equals("<init>"))
				break;
		}
		method.name = "weave$init";
		method.access = ACC_PRIVATE;
		method.localVariables = null;
		target.methods.add(method);
		for (AbstractInsnNode insn : origin.instructions.toArray())
			if (insn.getOpcode() == RETURN)
				origin.instructions.insertBefore(insn, call(target, method));
	}

	/** Loads this and the parameters of the method and calls it. */
	private static InsnList call(ClassNode owner, MethodNode method) {
		InsnList call = new InsnList();
		boolean isStatic = (method.access & ACC_STATIC) != 0;
		int slot = 0;
		if (!isStatic)
			call.add(new VarInsnNode(ALOAD, slot++));
		for (Type arg : Type.getArgumentTypes(method.desc)) {
			call.add(new VarInsnNode(arg.getOpcode(ILOAD), slot));
			slot += arg.getSize();
		}
		call.add(new MethodInsnNode(isStatic ? INVOKESTATIC : INVOKESPECIAL, owner.name, method.name, method.desc,
				(owner.access & ACC_INTERFACE) != 0));
		return call;
	}
}
